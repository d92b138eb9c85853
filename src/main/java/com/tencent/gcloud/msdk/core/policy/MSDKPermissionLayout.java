/*
 * Inflates a named permission-tips layout into this view, shows plain or HTML text in it, and
 * passes the confirm button's click to one listener set by the host. View ids are looked up by
 * name through MSDKPolicyResourceUtil while constructing, and every setter null-checks the stored
 * views, so after onDestroy clears them the setters do nothing.
 */
package com.tencent.gcloud.msdk.core.policy;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MSDKPermissionLayout extends RelativeLayout
{
	/**
	 * Set by casting the constructor's context, which throws ClassCastException unless the view is
	 * built from an Activity.
	 */
	private Activity mContext;

	/**
	 * Overloads View.setOnClickListener rather than overriding it, because the parameter is the
	 * nested interface.
	 */
	public void setOnClickListener(OnClickListener listener)
	{
		this.mListener = listener;
	}

	private OnClickListener mListener;

	public interface OnClickListener {
		void onConfirmBtnClick();
	}

	public MSDKPermissionLayout(final Context context) {
		super(context);
		initPermissionLayout(context);
	}

	public MSDKPermissionLayout(final Context context, AttributeSet attrs) {
		super(context, attrs);
		initPermissionLayout(context);
	}

	private void initPermissionLayout(final Context context)
	{
		// 获取Activity
		mContext = (Activity)context;

		// layout
		int layoutId = MSDKPolicyResourceUtil.getLayoutId(context, "msdk_permission_layout");

		// With a non-null root, inflate attaches the layout to this view and returns that root, so
		// this field refers to this view itself.
		mPermissionLayout = (RelativeLayout)(LayoutInflater.from(context).inflate(layoutId, this));

		// tips content
		int contentId = MSDKPolicyResourceUtil.getId(context, "msdk_permission_content_tv");
		mPermissionContentTV = (TextView) findViewById(contentId);
		// 设置文字内容区域可滚动
		mPermissionContentTV.setMovementMethod(LinkMovementMethod.getInstance());
		// setMovementMethod turns clickable on for the text view, so this must follow it to switch
		// that back off.
		mPermissionContentTV.setClickable(false);

		// confirm button
		int confirmBtnId = MSDKPolicyResourceUtil.getId(context, "msdk_permission_confirm_btn");
		mPermissionConfirmBtn = (Button) mPermissionLayout.findViewById(confirmBtnId);
		mPermissionConfirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MSDKPolicyLog.d(context, "MSDKPolicyActivity", "PermissionLayout - Confirm Button Click");

				// The click is still logged when no listener is set or onDestroy has cleared it.
				if (mListener != null) {
					mListener.onConfirmBtnClick();
				}
			}
		});
	}

	public void setLayoutVisibility(int visibility)
	{
		if (mPermissionLayout != null) {
			mPermissionLayout.setVisibility(visibility);
		}
	}

	public void setPermissionContent(CharSequence content)
	{
		if (mPermissionContentTV != null) {
			mPermissionContentTV.setText(content);
		}
	}

	// 使用html格式为内容文字赋值
	public void setPermissionContentWithHtml(String content)
	{
		CharSequence contentTmp;
		// API 24 and up take the flags overload; older releases only have the one-argument form.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			contentTmp = Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT);
		}else{
			contentTmp = Html.fromHtml(content);
		}

		this.setPermissionContent(contentTmp);
	}

	public void setConfirmBtnVisible(int visibility)
	{
		if (mPermissionConfirmBtn != null) {
			mPermissionConfirmBtn.setVisibility(visibility);
		}
	}


	/**
	 * Clears references so later setter calls become no-ops.
	 */
	public void onDestroy()
	{
		// 释放各个系统变量
		mContext = null;
		mListener = null;

		mPermissionLayout = null;
		mPermissionContentTV = null;
		mPermissionConfirmBtn = null;

	}

	// 隐私Layout
	private RelativeLayout mPermissionLayout;

	private TextView mPermissionContentTV;

	private Button mPermissionConfirmBtn;
}
