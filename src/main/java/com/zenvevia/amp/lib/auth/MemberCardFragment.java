/*
 * Shows a membership card with the logged-in user's name and member ID, which are read from
 * Credentials once in onCreate. onCreateView fills the card layout, then adds an optional year
 * caption taken from the fragment arguments and set in a bundled font. onResume turns the card
 * composite by 90 degrees so that it appears in landscape.
 */
package com.zenvevia.amp.lib.auth;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;

public class MemberCardFragment extends AmpFragment  {
	private static final String TAG="MemberCardFragment";

	private String mUsername;
	private String mMemberId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUsername= Credentials.getLoggedInUserName(this.getActivity());
		mMemberId= Credentials.getMemberId(this.getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passes the member_card2 layout to the four-argument overload, which fills in the card
		// fields.
		View ret= onCreateView(inflater, container, savedInstanceState, R.layout.member_card2);
		return ret;	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int contentLayoutId) {
		View mainView= super.onCreateView(inflater, container, savedInstanceState, contentLayoutId);
		
		TextView memberNameView= (TextView)mainView.findViewById(R.id.member_name);
		memberNameView.setText(mUsername);
		TextView memberIdView=(TextView)mainView.findViewById(R.id.member_id);
		memberIdView.setText(mMemberId);

		// The fragment must be created with an arguments bundle. Without the "memberyeartext" key,
		// the year field is left untouched.
		String memberYearText= this.getArguments().getString("memberyeartext", null);
		if (memberYearText != null) {
			TextView memberCardYearView= (TextView)mainView.findViewById(R.id.member_card_year);
			if (memberCardYearView != null) {
				memberCardYearView.setText(memberYearText);
				Typeface tf;
				try {
					// A missing font asset throws a RuntimeException, which is caught, so the year
					// keeps the default typeface.
					tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Cochin-Bold.ttf");
					memberCardYearView.setTypeface(tf);
				} catch(RuntimeException e) {
					// the font asset may be missing on the device
					Log.d(TAG, "device does not have asset for type face.");
				}
			} else {
				Log.e(TAG, "Card year field not found.");
			}
		}
		return mainView;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Flip the card to landscape
		View diskView= getView().findViewById(R.id.card_composite);
		// Rotates 0 to 90 degrees about the view's centre. A duration of 0 makes the turn
		// immediate, and fillAfter keeps the rotated state. With a repeat count of 0, the REVERSE
		// mode never takes effect, and reapplying the animation on every resume gives the same end
		// state.
		Animation rotation = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5f ,Animation.RELATIVE_TO_SELF, 0.5f);
		rotation.setDuration(0);
		rotation.setRepeatCount(0);
		rotation.setRepeatMode(Animation.REVERSE);
		rotation.setFillAfter(true);
		diskView.setAnimation(rotation);
	}

}
