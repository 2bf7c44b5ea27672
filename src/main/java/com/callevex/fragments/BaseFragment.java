/*
 * Lets subclasses build their view the way an activity does: onCreateView stores the inflater and
 * container, then calls setUpViews, which calls setContentView and returns contentView.
 */
package com.callevex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Keeps the inflater and container of onCreateView for setUpViews, which builds and returns the
 * fragment's view.
 */
public class BaseFragment extends Fragment {

	protected LayoutInflater inflater;
	protected ViewGroup container;
	protected View contentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		this.container = container;
		return setUpViews();
	}

	/**
	 * Returns whatever setContentView stored, so an override can set the view and end with super;
	 * it is null if nothing was set.
	 */
	protected View setUpViews() {
		return contentView;
	}

	/**
	 * Uses the inflater stored by onCreateView, so it works only from setUpViews on; attachToRoot
	 * is false because the fragment manager adds the returned view itself.
	 */
	public void setContentView(int layoutResID) {
		setContentView(inflater.inflate(layoutResID, container, false));
	}

	public void setContentView(View view) {
		contentView = view;
	}

	public View findViewById(int id) {
		return contentView.findViewById(id);
	}
}
