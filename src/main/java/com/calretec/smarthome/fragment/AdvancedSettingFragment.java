/*
 * Lets the user pick the app language from four rows (English, Russian, Chinese, Slovenian) and
 * marks the current one with a checked icon. onCreateView inflates the layout once and keeps it.
 * initViews then wires each row to changeLanguage with an upper-case code and paints the icons
 * from the stored language. changeLanguage stores the new code in ClientPreference, repaints the
 * icons, sets the locale on the activity's Resources and asks the host activity to refresh. The
 * host reached through mActivity is set by BaseFragment.onAttach, so views must be built after
 * attach.
 */
package com.calretec.smarthome.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calretec.smart.ClientPreference;
import com.calretec.smart.R;

import java.util.Locale;

public class AdvancedSettingFragment extends BaseFragment {

	/**
	 * Kept across view rebuilds so the layout is inflated only once; listeners and icon state are
	 * still reapplied on every onCreateView.
	 */
	private View mRootView = null;
	LinearLayout mEnglishBtn = null;
	LinearLayout mRussianBtn = null;
	LinearLayout mChineseBtn = null;
	LinearLayout mSlovenia_btn = null;
	
	ImageView engIcon = null;
	ImageView rssIcon = null;
	ImageView chnIcon = null;
	ImageView sloIcon = null;

	@Deprecated
	@Override
	public void onAttach(Activity activity) {
		// The super call is what stores the host in mActivity; without it initActionBar and
		// changeLanguage would see null.
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// With no container there is nowhere to place the view, so none is created.
		if (container == null) {
			return null;
		}
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.advenced_settings,container, false);
		}
		
		// Runs on every creation so the checked icon follows a language changed while the screen
		// was away.
		initViews( mRootView);
		initActionBar();
		return mRootView;
	}
	private void initActionBar(){
		
		if(mActivity!=null){
			mActivity.hideAddTv();
			mActivity.setLeftIcon(R.drawable.back, new OnClickListener(){

				@Override
				public void onClick(View v) {
					if(mActivity!=null){
						mActivity.back();
					}
				}
			});
			mActivity.setLeftTitle(getString(R.string.advanced_settings));
		}
	}
	private void initViews( View layout) {

		// Lookups go through mRootView rather than the layout argument; onCreateView passes that
		// same view, so they match.
		mEnglishBtn = (LinearLayout) mRootView.findViewById(R.id.english_btn);
		if(mEnglishBtn!=null){
			mEnglishBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					changeLanguage("EN");
				}
			});
		}
		mRussianBtn = (LinearLayout)mRootView.findViewById(R.id.russian_btn);
		if(mRussianBtn !=null){
			mRussianBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					changeLanguage("RU");
				}
			});
		}
		mChineseBtn = (LinearLayout)mRootView.findViewById(R.id.china_btn);
		if(mChineseBtn!=null){
			mChineseBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					changeLanguage("CN");
				}
			});
		}
		mSlovenia_btn= (LinearLayout)mRootView.findViewById(R.id.slovenia_btn);
		if(mSlovenia_btn!=null){
			mSlovenia_btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					changeLanguage("SL");
				}
			});
		}
		engIcon = (ImageView) mRootView.findViewById(R.id.english_checkbox);
		rssIcon=(ImageView) mRootView.findViewById(R.id.russian_checkbox);
		chnIcon=(ImageView) mRootView.findViewById(R.id.chinese_checkbox);		
		sloIcon=(ImageView) mRootView.findViewById(R.id.slovenia_checkbox);	
		
		// Both cases of each code are accepted, and a stored value matching none leaves all four
		// icons as inflated. The icon views are used without null checks, so the layout must
		// contain all four.
		String strLan=ClientPreference.getInstance(mActivity).getCurrentLanguage();
		if(strLan.equals("EN")||strLan.equals("en")){
			engIcon.setImageResource(R.drawable.checked);
			rssIcon.setImageResource(R.drawable.unchecked);
			chnIcon.setImageResource(R.drawable.unchecked);
			sloIcon.setImageResource(R.drawable.unchecked);
		}else if(strLan.equals("RU")||strLan.equals("ru")){
			engIcon.setImageResource(R.drawable.unchecked);
			rssIcon.setImageResource(R.drawable.checked);
			chnIcon.setImageResource(R.drawable.unchecked);
			sloIcon.setImageResource(R.drawable.unchecked);
		}else if(strLan.equals("CN")||strLan.equals("cn")){
			engIcon.setImageResource(R.drawable.unchecked);
			rssIcon.setImageResource(R.drawable.unchecked);
			chnIcon.setImageResource(R.drawable.checked);
			sloIcon.setImageResource(R.drawable.unchecked);
		}else if(strLan.equals("SL")||strLan.equals("sl")){
			engIcon.setImageResource(R.drawable.unchecked);
			rssIcon.setImageResource(R.drawable.unchecked);
			chnIcon.setImageResource(R.drawable.unchecked);
			sloIcon.setImageResource(R.drawable.checked);
		}
		
	}
	void changeLanguage(String strLan){
		String strCur=ClientPreference.getInstance(mActivity).getCurrentLanguage();
		// The stored value is upper-cased before the compare, so a stored "en" and a click on
		// English ("EN") return early without touching the locale.
		if(strCur.toUpperCase().equals(strLan))return;
		// Saved before the resources change, so the choice is stored even if the refresh below
		// fails.
		ClientPreference.getInstance(mActivity).setCurrentLanguage(strLan);
		// getContext returns the host activity here, so it is the activity's Resources whose
		// configuration is changed.
		Resources resources = getContext().getResources();//获得res资源对象
		Configuration config = resources.getConfiguration();//获得设置对象
		if(strLan.equals("EN")||strLan.equals("en")){
			engIcon.setImageResource(R.drawable.checked);
			rssIcon.setImageResource(R.drawable.unchecked);
			chnIcon.setImageResource(R.drawable.unchecked);
			sloIcon.setImageResource(R.drawable.unchecked);		
	        config.locale =Locale.ENGLISH; //英文
		}else if(strLan.equals("RU")||strLan.equals("ru")){
			engIcon.setImageResource(R.drawable.unchecked);
			rssIcon.setImageResource(R.drawable.checked);
			chnIcon.setImageResource(R.drawable.unchecked);
			sloIcon.setImageResource(R.drawable.unchecked);		
			config.locale =new Locale("ru"); //俄语
		}else if(strLan.equals("CN")||strLan.equals("cn")){
			engIcon.setImageResource(R.drawable.unchecked);
			rssIcon.setImageResource(R.drawable.unchecked);
			chnIcon.setImageResource(R.drawable.checked);
			sloIcon.setImageResource(R.drawable.unchecked);		
			config.locale =Locale.SIMPLIFIED_CHINESE; //简体中文
		}else if(strLan.equals("SL")||strLan.equals("sl")){
			engIcon.setImageResource(R.drawable.unchecked);
			rssIcon.setImageResource(R.drawable.unchecked);
			chnIcon.setImageResource(R.drawable.unchecked);
			sloIcon.setImageResource(R.drawable.checked);			
	        config.locale =new Locale("sl"); //斯洛文尼亚
		}
		// A code outside the four cases is still stored, and the configuration is reapplied with
		// the locale it already had.
		DisplayMetrics dm =resources.getDisplayMetrics();
		resources.updateConfiguration(config, dm);
        // Shows a short notice (500 passed as its duration argument) before the host rebuilds its
        // text for the new locale.
        mActivity.showAppMsg(R.string.changeing_language, 500);
        mActivity.onUpdateLanguage();
	}

	@Override
	public String toString() {
		return DeviceFragment.class.getName();
	}
}
