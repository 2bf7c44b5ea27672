/*
 * Adds one abstract hook, callback(), to TabBaseFragment, which every subclass must implement.
 */
package com.callevex.fragments;

/**
 * A page of MyCenter: callback() runs after a login so the page reloads for the new user.
 */
public abstract class CallBackFragment extends TabBaseFragment {

	public abstract void callback();
}
