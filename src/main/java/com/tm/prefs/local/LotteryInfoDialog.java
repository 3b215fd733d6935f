/*
 * Shows the speed-lottery dialog, whose content depends on competition flags in LocalPreferences.
 * On bind, three cases are tested in order. If the user is not taking part, the info text and a
 * participate button are shown. If the user takes part and is not in winning state, the same text
 * and an opt-out button are shown. If the user is in winning state and the validity time has not
 * passed, the winner text with the code is shown, with redeem and cancel buttons. When no case
 * matches, for example a win whose validity has expired, the layout is bound without changes.
 */
package com.tm.prefs.local;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.text.Html;
import android.text.SpannedString;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tm.util.Utils;
import com.tm.view.R;

public class LotteryInfoDialog extends DialogPreference {
	Context ctx;

	/**
	 * LotteryInfoDialog constructor
	 * @param context The context of the application
	 */
	public LotteryInfoDialog(Context context, AttributeSet paramAttributeSet) {
		super(context, paramAttributeSet);
		this.ctx = context;
		setDialogLayoutResource(R.layout.dialog_settings_speed_lottery);
	}
	
	/**
	 * Removes the title and the default buttons of the dialog.
	 */
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		builder.setTitle("");
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
		super.onPrepareDialogBuilder(builder);
	}
	
	/**
	 * Adjusting the dialog to the corresponding case (Competition code,
	 * winning code...).
	 */
	@Override
	public void onBindDialogView(View view) {
		// First case: the user does not take part, so the dialog invites them to join.
		if (!LocalPreferences.takePartOnCompetition()) {
			//lottery not actived
			TextView tv = (TextView) view.findViewById(R.id.info_txt);
			// LinkMovementMethod makes links in the HTML-derived text clickable.
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			
			String strInfo = LocalPreferences.getPopUpTxtLotteryInfo();
			// Html.fromHtml turns the stored HTML string into styled text before it is shown.
			SpannedString helper = new SpannedString(Html.fromHtml(strInfo));
			tv.setText(helper);
			
			TextView tv1 = (TextView) view.findViewById(R.id.title);	
			strInfo = LocalPreferences.getPopUpTitleLotteryInfo();
			tv1.setText(strInfo);
			
			//setup the button activate lottery
			Button btnParticipate = (Button) view.findViewById(R.id.info_participate);
			btnParticipate.setVisibility(View.VISIBLE);
			btnParticipate.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					//set everything to true
					LocalPreferences.updateShowCompetitionDialog(true);
					LocalPreferences.updateTakePartOnCompetition(true);
					
					//dismiss the dialog
					Dialog lDialog = getDialog();
					if (lDialog != null) getDialog().dismiss();
				}
			});	
		}
		//lottery is activated => ask if the user is still interested to participate or not
		else if (LocalPreferences.takePartOnCompetition() && !LocalPreferences.winningState()) {
			TextView tv = (TextView) view.findViewById(R.id.info_txt);
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			String strInfo = LocalPreferences.getPopUpTxtLotteryInfo();
			SpannedString helper = new SpannedString(Html.fromHtml(strInfo));
			tv.setText(helper);
			TextView tv1 = (TextView) view.findViewById(R.id.title);
			strInfo = LocalPreferences.getPopUpTitleLotteryInfo();
			tv1.setText(strInfo);
			
			//update the button to deactivate the lottery
			Button btnNotParticipate = (Button) view.findViewById(R.id.info_not_participate);
			btnNotParticipate.setVisibility(View.VISIBLE);
			btnNotParticipate.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					//the user doesn't want to participate anymore
					LocalPreferences.updateShowCompetitionDialog(true);
					// Opting out keeps the show-dialog flag true but clears participation, so the
					// next bind falls into the first case again.
					LocalPreferences.updateTakePartOnCompetition(false);
					Dialog lDialog = getDialog();
					if (lDialog != null) getDialog().dismiss();
				}
			});	
		}
		//user won and the date of validity hasn't expired yet
		else if (LocalPreferences.winningState() && LocalPreferences.getPopUpValidUntilLotteryWinner() >= System.currentTimeMillis()) {
			//adjust existing info window
			TextView tv = (TextView) view.findViewById(R.id.info_txt);
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			
			//add winning code to the text
			long winningCode = Utils.getWinningCodeFromExtra();
			String winningTxt = LocalPreferences.getPopUpTxtLotteryWinner();
			// The winner text, two HTML line breaks, the localized code label, a space and the
			// numeric code; with code 1234 it ends in "<label> 1234".
			String strInfo = winningTxt+ "<br><br>" + ctx.getString(R.string.radioopt_lottery_winning_code) + " " + winningCode;
			SpannedString helper = new SpannedString(Html.fromHtml(strInfo));
			tv.setText(helper);
			
			//change title
			TextView tv1 = (TextView) view.findViewById(R.id.title);
			String title = LocalPreferences.getPopUpTitleLotteryWinner();
			tv1.setText(title);
			
			//set redeem button and write winning code
			Button btnRedeemWinning = (Button) view.findViewById(R.id.info_redeem);
			btnRedeemWinning.setVisibility(View.VISIBLE);
			btnRedeemWinning.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The code is sent first, and the win state is reset only after that.
					Utils.sendWinningCode(ctx);
					//reset the winning status till next win
					Utils.resetWin();
					//remove dialog window
					Dialog lDialog = getDialog();
					if (lDialog != null) getDialog().dismiss();
				}
			});
			
			//setup a cancel on click button
			Button btnCancel = (Button) view.findViewById(R.id.info_cancel_on_redeem);
			btnCancel.setVisibility(View.VISIBLE);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Dialog lDialog = getDialog();
					if (lDialog != null) getDialog().dismiss();
				}
			});
			//delete NOT Ask again
			Button notAskAgain = (Button) view.findViewById(R.id.info_cancel_not_ask_again);
			// The "not ask again" button is hidden in the winner view; only redeem and cancel
			// remain.
			notAskAgain.setVisibility(View.GONE);
		}
		// The base class is bound after whichever case ran, or with no changes if none matched.
		super.onBindDialogView(view);
	}

}
