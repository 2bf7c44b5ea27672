/*
 * Posts the typed name to the login endpoint and unwraps the reply with DuoDuoJsonUtils. It saves
 * token, id, name, image and sex to the default shared preferences, refreshes the cookie and
 * closes. Any error, from the network or from parsing, ends in one failure path that shows a toast
 * and leaves the screen open for another try.
 */
package com.callevex.qiba;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.util.LogUtils;
import com.callevex.qiba.model.WebApi;
import com.callevex.qiba.utils.AppEnv;
import com.callevex.qiba.utils.DuoDuoJsonUtils;
import com.callevex.qiba.utils.Utils;

import org.json.JSONObject;

/**
 * Logs in with the backend by name and stores the user where Utils reads it. It never answers
 * RESULT_OK: the editors that open it take RESULT_OK as a picked image.
 */
public class LoginActivity extends TitleBarActivity {

	private EditText mName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		setTitleBarTitle("登 录");
		showLeftBar(true);
		mName = (EditText) findViewById(R.id.login_name);
		findViewById(R.id.login_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	/**
	 * A name of only spaces trims to empty and is refused before any request is sent.
	 */
	private void login() {
		String name = mName.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			Toast.makeText(this, "名字不能为空哦", Toast.LENGTH_SHORT).show();
			return;
		}
		RequestParams params = new RequestParams();
		params.addBodyParameter("name", name);
		showLoading(10000);
		new HttpUtils().send(HttpMethod.POST, AppEnv.REALMNAME + "/user/login", params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> info) {
				LogUtils.d("[+] 登录返回" + info.result);
				try {
					// Whatever checkAndGetData returns must parse as a JSON object holding the
					// keys read below; any throw here, or a missing key, lands in the catch.
					JSONObject obj = new JSONObject(DuoDuoJsonUtils.checkAndGetData(info.result, getApplicationContext()));
					// commit writes synchronously, so the new token is already stored when the
					// cookie is read again.
					Utils.getDefaultSharedPreferences(getApplicationContext()).edit()
							.putString("token", obj.getString("token"))
							.putInt("userid", obj.getInt("uid"))
							.putString("username", obj.getString("user_name"))
							.putString("userimg", obj.getString("user_img"))
							.putInt("sex", obj.getInt("sex")).commit();
					// The cookie is read again from the new token.
					WebApi.getGlobalCookieStr(getApplicationContext());
					// No setResult call, so the caller receives RESULT_CANCELED; LoginView checks
					// the stored login instead of the result code.
					finish();
				} catch (Exception e) {
					// Here this is the anonymous callback, so a parse error reuses its failure
					// handling, with a null message string.
					this.onFailure(new HttpException(e.toString()), null);
				}
			}

			@Override
			public void onFailure(HttpException e, String s) {
				LogUtils.d("[-] 登录失败" + e);
				hideLoading();
				Toast.makeText(LoginActivity.this, "登录失败，再试试？", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onTitleBarItemClicked(View v) {
	}
}
