/*
 * Keeps one process-wide stack of fragments for back navigation: append pushes, popup removes the
 * top, getCurrentFragment reads it and popAll empties it. The single instance is created lazily on
 * the first getInstance call.
 */
package com.calretec.smarthome.fragment;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Stack;

public class SmartFragmentManager {

	private static SmartFragmentManager instance	= null;

	ArrayList<Fragment> Fgs = new ArrayList<Fragment>();
	Stack mFgs				= new Stack();
	private SmartFragmentManager() {
	}
	public static SmartFragmentManager getInstance() {	
		if( instance == null ) {
			instance = new SmartFragmentManager();
		}
		return instance;
	}
	
	public void append( Fragment fg ) {
		if( fg != null ) {
			mFgs.push(fg);
		}
	}
	
	/**
	 * Removes the top entry whenever one exists and reports whether it was fg; on a mismatch the
	 * top is still lost.
	 */
	public boolean popup( Fragment fg ) {
		if( !mFgs.isEmpty() ) {
			Fragment f	= (Fragment)mFgs.pop();
			if( f != null && fg == f) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Stack extends Vector, so the enumeration runs from bottom to top and the last element seen
	 * is the top.
	 */
	public Fragment getCurrentFragment() {
		Fragment last			= null;
		if( !mFgs.isEmpty() ) {
			Enumeration items	= mFgs.elements();
			while(items.hasMoreElements()) {
				last	=  (Fragment) items.nextElement();
			} 
			
		}
		else {
			return null;
		}
		return last;
	}
	public void popAll() {
		while( !mFgs.isEmpty() ) {
			mFgs.pop();
		}
	}

}
