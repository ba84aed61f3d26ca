/*
 * Shows a survey invitation as a non-cancelable dialog filled from a SampleConfiguration and turns
 * the user's button tap into a measure point sent through OWAService. createAlertDialog stores the
 * sample and replaces any open dialog, and buildView inflates the layout and wires both buttons to
 * this object. onClick reads the stored sample, so it reports the sample from the latest
 * createAlertDialog call. Choosing to take part also opens the survey URL through a view intent.
 */
package de.peltezo.owa.lib.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import de.peltezo.owa.lib.R;
import de.peltezo.owa.lib.model.SampleConfiguration;
import de.peltezo.owa.lib.service.OWAService;
import de.peltezo.owa.lib.utils.OWALogger;

public class DialogBuilder implements View.OnClickListener {

  private static final String TAG = DialogBuilder.class.getCanonicalName();

  private final Context context;
  private final OWAService owaService;
  /**
   * Holds at most one dialog per builder; the previous one is dismissed before a new one is made.
   */
  private Dialog dialog;
  private SampleConfiguration sample;

  private DialogBuilder(Context context, OWAService owaService) {
    this.context = context;
    this.owaService = owaService;
  }

  public static DialogBuilder createInstance(Context context, OWAService owaService) {
    return new DialogBuilder(context, owaService);
  }

  public Dialog createAlertDialog(final SampleConfiguration sample) {
    this.sample = sample;
    if (this.dialog != null) {
      this.dialog.dismiss();
      this.dialog = null;
    }
    this.dialog = new Dialog(context);
    // Back presses and outside taps don't close it, so the user has to pick a button.
    this.dialog.setCancelable(false);
    // Android requires window features to be requested before setContentView, so this call must
    // stay ahead of it.
    this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // A transparent window background lets the inflated layout's own background show.
    this.dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    this.dialog.setContentView(buildView(sample));
    return this.dialog;
  }
  
  protected View buildView(final SampleConfiguration sample) {
    LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View customDialog = li.inflate(R.layout.invitation_dialog, null);
    TextView invitationTitleText = (TextView) customDialog.findViewById(R.id.invitationTitle);
    invitationTitleText.setText(sample.getInvitationTitle());
    TextView invitationText = (TextView) customDialog.findViewById(R.id.invitationText);
    invitationText.setText(sample.getInvitationText());
    Button participateButton = (Button) customDialog.findViewById(R.id.participateButton);
    participateButton.setText(sample.getParticipateButtonText());
    // Both buttons share this listener, and onClick tells them apart by view id.
    participateButton.setOnClickListener(this);
    Button doNotParticipateButton = (Button) customDialog.findViewById(R.id.doNotParticipateButton);
    doNotParticipateButton.setText(sample.getDoNotParticipateButtonText());
    doNotParticipateButton.setOnClickListener(this);
    return customDialog;
  }

  @Override
  public void onClick(View v) {
   final int id = v.getId();
   if (dialog != null) {
     // The dialog closes on every click, before any measure point is sent.
     dialog.dismiss();
   }
   if(id == R.id.doNotParticipateButton) {
     owaService.sendMeasurePoint(OWAService.MeasurePointType.DOES_NOT_PARTICIPATE, sample.getTimestamp(), 
         sample.getRole(), sample.getSampleId(), sample.getAn());
   } else if(id == R.id.participateButton) {
     owaService.sendMeasurePoint(OWAService.MeasurePointType.PARTICIPATE, sample.getTimestamp(), 
         sample.getRole(), sample.getSampleId(), sample.getAn());
     OWALogger.logDebugMessage(TAG, "Opening url: " + sample.getSurveyUrl());
     // The measure point is sent first, then the survey URL opens in whatever app handles
     // ACTION_VIEW for it.
     Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sample.getSurveyUrl()));
     context.startActivity(browserIntent);
   }
  }

}
