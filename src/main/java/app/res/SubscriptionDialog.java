/*
 * Welcome or limit message dialog. Its text, layout choice and ad flag come from static fields
 * that showMessage sets just before show, so each new dialog reads the values of the latest call.
 * The subscribe button dismisses, logs an analytics event carrying the message type and opens the
 * main activity. The dismiss button closes the dialog and, when enabled, shows an interstitial
 * fetched in onCreate. onStart makes the dialog non-cancelable with a transparent background.
 */
package app.res;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import enums.AnalyticsEvent;
import enums.LimitMessages;

import app.core.AnalyticsLogger;
import app.core.CifraUtils;
import app.core.InterstitialAdManager;

public class SubscriptionDialog extends DialogFragment {
	private InterstitialAdManager paywall;
	/**
	 * Static, so every instance shares this flag and each showMessage call resets it.
	 */
	private static boolean purchaseEnabled;
	private Button subscribeButton;
	private Button dismissButton;
	private ImageView icon;
	private TextView messageView;
	private static String message;
	private static LimitMessages messageType;

	private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(SubscriptionDialog.class);

	/**
	 * The statics are written before show() because the fragment commit runs later, and the new
	 * instance reads them in onCreate and onCreateView.
	 */
	public static SubscriptionDialog showMessage(String message, boolean displayAd, LimitMessages messageType,
			FragmentManager fm) {
		try {
			SubscriptionDialog dialog = new SubscriptionDialog();
			SubscriptionDialog.message = message;
			SubscriptionDialog.purchaseEnabled = displayAd;
			SubscriptionDialog.messageType = messageType;
			dialog.show(fm, "AssinaturaDialog");
			return dialog;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// The ad manager is fetched only when displayAd was true; otherwise paywall stays null
			// and dismissing skips the ad.
			if (purchaseEnabled)
				paywall = InterstitialAdManager.getInstance();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		try {
			View view = null;
			// Only these two message types have layouts. Any other type leaves view null, so the
			// findViewById below throws and the catch logs it and returns null.
			if (messageType == LimitMessages.mensagem_inicial) {
				view = inflater.inflate(R.layout.assinatura, container, false);
			} else if (messageType == LimitMessages.mensagem_limite_funcionalidade) {
				view = inflater.inflate(R.layout.assinatura_limite, container, false);
			}
			subscribeButton = (Button) view.findViewById(R.id.assinar_button);
			subscribeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						getDialog().dismiss();
						AnalyticsLogger.getInstance().sendEvent(AnalyticsEvent.visualizar_assinaturas, messageType.toString());
						CifraUtils.startMainActivity(getContext());
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
			});
			icon = (ImageView) view.findViewById(R.id.sub_icon);

			messageView = (TextView) view.findViewById(R.id.message);
			messageView.setText(message);

			dismissButton = (Button) view.findViewById(R.id.dismiss_button);
			dismissButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getDialog().dismiss();
					// The dialog is dismissed first, then the interstitial is shown over the host
					// activity.
					if (purchaseEnabled && paywall != null)
						paywall.show(getActivity());
				}
			});
			return view;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			Dialog dialog = getDialog();
			if (dialog != null) {
				dialog.setCancelable(false);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
}
