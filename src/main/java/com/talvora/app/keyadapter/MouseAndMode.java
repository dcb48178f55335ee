package com.talvora.app.keyadapter;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class MouseAndMode {

	private Context mContext;

	private ImageView mRightFinger;
	private TextView mLeftMode;
	private TextView mRightMode;

	private AbsoluteLayout.LayoutParams viewParams;

	private WindowManager mWindowManager;

	private int mWidth = 0;
	private int mHeight = 0;
	private LayoutParams mParams;
	private boolean hasRemove = false;
	private View mView;
	private View modePrompt;
	private Handler mHandler;

	public MouseAndMode(Context context) {
		mContext = context.getApplicationContext();
		mWindowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		setParams();

		mHandler = new Handler(context.getMainLooper());
	}

	private void moveView(final View v, final int x, final int y) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				viewParams = (AbsoluteLayout.LayoutParams) (v.getLayoutParams());
				viewParams.x = x;
				viewParams.y = y;
				v.setLayoutParams(viewParams);
			}
		});
	}

	public void showFingers() {
		mHandler.post(new Runnable() {
			public void run() {
				mRightFinger.setVisibility(View.VISIBLE);
			}
		});
	}

	public void hideFingers() {
		mHandler.post(new Runnable() {
			public void run() {
				mRightFinger.setVisibility(View.INVISIBLE);
			}
		});
	}

	public void showRightFinger() {
		mHandler.post(new Runnable() {
			public void run() {
				mRightFinger.setVisibility(View.VISIBLE);
			}
		});
	}

	public void hideRightFinger() {
		mHandler.post(new Runnable() {
			public void run() {
				mRightFinger.setVisibility(View.INVISIBLE);
			}
		});
	}

	public void touchUpRightFinger() {
		mHandler.post(new Runnable() {
			public void run() {
				mRightFinger.setBackgroundDrawable(Utils.createBitmapDrawable(mContext, R.drawable.right_finger_normal));
			}
		});
	}

	public int getFingerWidth() {
		return mRightFinger.getWidth();
	}

	public void selectCrankMode() {
		mHandler.post(new Runnable() {
			public void run() {
				mLeftMode.setSelected(true);
				mLeftMode.setText(mContext.getString(R.string.mode_crank));
				mRightMode.setSelected(false);
				mRightMode.setText(mContext.getString(R.string.mode_mouse)
						+ mContext.getString(R.string.change_mode));
			}
		});
	}

	public void selectMouseMode() {
		mHandler.post(new Runnable() {
			public void run() {
				mLeftMode.setSelected(false);
				mLeftMode.setText(mContext.getString(R.string.mode_crank)
						+ mContext.getString(R.string.change_mode));
				mRightMode.setSelected(true);
				mRightMode.setText(mContext.getString(R.string.mode_mouse));
			}
		});
	}

	public void showMode() {
		mHandler.post(new Runnable() {
			public void run() {
			}
		});
	}

	public void hideMode() {
		mHandler.post(new Runnable() {
			public void run() {
				modePrompt.setVisibility(View.INVISIBLE);
			}
		});
	}

	private int getStatusBarHeight() {
		return mHeight - mView.getHeight();
	}

	/**
	 * 屏幕坐标转换成鼠标的坐标
	 * 
	 * @param x
	 * @param y
	 */
	public void moveRightFinger(int x, int y) {
		if (mRightFinger.getVisibility() == View.VISIBLE) {
			moveView(mRightFinger, x, y - getStatusBarHeight());

		}
	}

	public int getBoundaryLeftX() {
		return -mRightFinger.getWidth() + Utils.dip2px(mContext, 10);
	}

	public int getBoundaryRightX() {
		return mWidth - Utils.dip2px(mContext, 10);
	}

	public int getBoundaryTopY() {
		return -mRightFinger.getHeight() / 2;
	}

	public int getBoundaryBottomY() {
		return mHeight - Utils.dip2px(mContext, 10);
	}

	private void setParams() {
		mParams = new WindowManager.LayoutParams();
		mParams.type = LayoutParams.TYPE_SYSTEM_OVERLAY;
		mParams.format = 1;
		mParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
				| LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		mParams.alpha = 1.0f;

		mParams.x = 0;
		mParams.y = 0;

		int[] widthHeight = Utils.getScreenWidthHeight(mContext);
		mWidth = widthHeight[0];
		mHeight = widthHeight[1];
		mParams.gravity = Gravity.LEFT | Gravity.TOP;
		mParams.height = LayoutParams.MATCH_PARENT;
		mParams.width = LayoutParams.MATCH_PARENT;

		mView = View.inflate(mContext, R.layout.mouse_view, null);

		mRightFinger = (ImageView) mView.findViewById(R.id.mouse_right_finger);
		AbsoluteLayout.LayoutParams layout_rightFinger = (AbsoluteLayout.LayoutParams) mRightFinger
				.getLayoutParams();
		layout_rightFinger.x = mWidth / 2 + 10;
		layout_rightFinger.y = mHeight / 2 - 75;

		mLeftMode = (TextView) mView.findViewById(R.id.item_left_mode);
		mRightMode = (TextView) mView.findViewById(R.id.item_right_mode);
		modePrompt = mView.findViewById(R.id.mode_prompt);

		mWindowManager.addView(mView, mParams);

	}

	public void remove() {
		try {
			mWindowManager.removeView(mView);
			hasRemove = true;
		} catch (Exception e) {
		}
	}

	public void add() {
		try {
			if (hasRemove) {
				mHandler.post(new Runnable() {
					public void run() {
						mWindowManager.addView(mView, mParams);
						hasRemove = false;
					}
				});
			}
		} catch (Exception e) {
		}
	}

}
