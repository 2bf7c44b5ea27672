/*
 * Inflates one vote card and fills it from an Api.Node: title, first image, audio, author image,
 * body, and a progress bar of yes votes against the minimum. creatView stores the click listener
 * before bindViews, because bindViews attaches it to the next button. renderViews runs after that
 * and replaces the image URLs that bindViews set.
 */
package com.callevex.qiba.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;
import com.callevex.qiba.R;
import com.callevex.qiba.model.Api;

public class VotePageItem {
	private String mTestImgUrlString = "http://img.example/b6/25d/220e11114c4827e87ff116caf6e.jpg";

	private SmartImageView mTitleHead;
	private TextView mTitle;
	private SmartImageView mImageL;
	private RecordView mRecord;
	private TextView mBody;
	private TextView mGetvote;
	private TextView mWantvote;
	private TextView mVote;
	private TextView mNext;

	private ProgressBar mVoteBar;

	private View.OnClickListener mClickListener;

	public View creatView(Context context, View.OnClickListener clickListener,
			Api.Node data) {
		View v = LayoutInflater.from(context).inflate(R.layout.voteitem, null);
		mClickListener = clickListener;

		bindViews(v);

		renderViews(data);

		return v;
	}

	private void renderViews(Api.Node data) {

		mTitle.setText(data.getTitle());
		// The node must have at least one image, since index 0 is read.
		mImageL.setImageUrl(data.getImglistList().get(0));
		mRecord.setPlayUrl(data.getAudio());
		mTitleHead.setImageUrl(data.getUser().getUserImg());
		mBody.setText(data.getContent());
		mGetvote.setText("已经赞成：" + data.getNumYes());
		mWantvote.setText("目标：" + data.getVoteMin());
		// Max is the vote target and progress is the yes count, so 30 of 50 fills three fifths of
		// the bar.
		mVoteBar.setMax(data.getVoteMin());
		mVoteBar.setProgress(data.getNumYes());

	}

	private void bindViews(View v) {

		mTitleHead = (SmartImageView) v.findViewById(R.id.titleHead);
		mTitle = (TextView) v.findViewById(R.id.title);
		mImageL = (SmartImageView) v.findViewById(R.id.imageL);
		mRecord = (RecordView) v.findViewById(R.id.record);
		mBody = (TextView) v.findViewById(R.id.body);
		mGetvote = (TextView) v.findViewById(R.id.getvote);
		mWantvote = (TextView) v.findViewById(R.id.wantvote);
		mVote = (TextView) v.findViewById(R.id.vote);
		mNext = (TextView) v.findViewById(R.id.next);

		mTitleHead.setImageUrl(mTestImgUrlString);
		mImageL
				.setImageUrl("http://photocdn.sohu.com/20110923/Img320355072.jpg");

		mVoteBar = (ProgressBar) v.findViewById(R.id.progressBar1);

		mNext.setOnClickListener(mClickListener);
	}

}
