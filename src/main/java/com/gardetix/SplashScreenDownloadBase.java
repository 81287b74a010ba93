/*
 * An activity that tells the user which data file or files are missing from the app data directory
 * and offers browser download links. The int extra problemaBase maps 0, 1 and 2 to
 * TrackItem.v2000, v3200000 and v2000_v3200000. That case then decides the layout, the button
 * labels and targets, and the message text. Everything is set up once, in onCreate.
 */
package com.gardetix;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.core.AppPreferences;

import enums.TrackItem;

import org.apache.log4j.Logger;

import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.ViewIds;

public class SplashScreenDownloadBase
        extends AppCompatActivity {
    private final Logger logger = Logger.getLogger(SplashScreenDownloadBase.class);
    private TextView titleText;
    private TextView detailText;
    private TextView messageText;
    private TextView stepOneText;
    private TextView stepTwoText;
    private TextView stepThreeText;
    private Button primaryButton;
    private Button secondaryButton;
    private RelativeLayout rootLayout;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Configuração do Layout Edge-To-Edge
        EdgeToEdge.enable(this);

        Intent intentFromSplash = getIntent();

        // When the extra is absent, the default is v3200000's ordinal. The mapping below compares
        // against the literals 0, 1 and 2, and any other code keeps the initial v3200000.
        int code = intentFromSplash.getIntExtra("problemaBase",
                TrackItem.v3200000.ordinal());
        TrackItem problema = TrackItem.v3200000;
        if (code == 0) {
            problema = TrackItem.v2000;
        } else if (code == 1) {
            problema = TrackItem.v3200000;
        } else if (code == 2) {
            problema = TrackItem.v2000_v3200000;
        }
        // The single-file cases use the light layout with one button whose label comes from the
        // layout. The two-file case labels both buttons with file names, and the secondary button
        // always opens base_download_url. A null transformation method shows labels exactly as
        // set.
        if (problema == TrackItem.v2000 || problema == TrackItem.v3200000) {
            this.setContentView(LayoutIds.download_db_light);
            this.primaryButton = (Button) this.findViewById(ViewIds.buttonDownBrowser);
            this.primaryButton.setTransformationMethod(null);
        } else if (problema == TrackItem.v2000_v3200000) {
            this.setContentView(LayoutIds.download_db);
            this.primaryButton = (Button) this.findViewById(ViewIds.buttonDownBrowser);
            this.primaryButton.setTransformationMethod(null);
            this.primaryButton.setText(String.format(getString(ResourceIds.download_button_format), String.format(getString(ResourceIds.extra_file_format), this.getPackageName())));

            this.secondaryButton = (Button) this.findViewById(ViewIds.buttonDownReadme);
            this.secondaryButton.setTransformationMethod(null);
            this.secondaryButton.setText(String.format(getString(ResourceIds.download_button_format), String.format(getString(ResourceIds.base_file_format), this.getPackageName())));
            this.secondaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(getString(ResourceIds.base_download_url)));
                    startActivity(i);
                }
            });

        }

        // Edge to Edge nesta activity
        this.rootLayout = (RelativeLayout) this.findViewById(ViewIds.root_layout);
        // The root view is looked up only after setContentView, because it exists only in the
        // chosen layout. Its insets handling matches the configuration splash.
        ViewCompat.setOnApplyWindowInsetsListener(this.rootLayout, (v, windowInsets) -> {
                    // Recuperar os insets
                    Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    // Aplicar os insets com margens ao layout principal
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    layoutParams.leftMargin = insets.left;
                    layoutParams.bottomMargin = insets.bottom;
                    layoutParams.topMargin = insets.top;
                    layoutParams.rightMargin = insets.right;
                    v.setLayoutParams(layoutParams);
                    // Retornar os WindowInsets processados
                    return WindowInsetsCompat.CONSUMED;
                });

        // A final copy so that the click listener can capture the chosen case.
        final TrackItem problemaBase = problema;
        this.primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri u = null;
                // v2000 opens the base link. v3200000 and the two-file case both open the extra
                // link, and in the two-file case the secondary button covers the base file.
                if (problemaBase == TrackItem.v2000) {
                    u = Uri.parse(getString(ResourceIds.base_download_url));
                } else if (problemaBase == TrackItem.v3200000) {
                    u = Uri.parse(getString(ResourceIds.extra_download_url));
                } else if (problemaBase == TrackItem.v2000_v3200000) {
                    u = Uri.parse(getString(ResourceIds.extra_download_url));
                }
                Intent i = new Intent(android.content.Intent.ACTION_VIEW, u);
                startActivity(i);
            }
        });
        // One asset font, bold, is applied to all six text views, so both layouts need all six ids
        // or the setTypeface calls fail.
        Typeface typeface1 = Typeface.createFromAsset(this.getAssets(), "fonts/san_francisco.otf");
        this.messageText = (TextView) this.findViewById(ViewIds.textMessage);
        this.detailText = (TextView) this.findViewById(ViewIds.textDetail);
        this.titleText = (TextView) this.findViewById(ViewIds.textTitle);
        this.stepOneText = (TextView) this.findViewById(ViewIds.txtStep1);
        this.stepTwoText = (TextView) this.findViewById(ViewIds.txtStep2);
        this.stepThreeText = (TextView) this.findViewById(ViewIds.txtStep3);
        this.titleText.setTypeface(typeface1, Typeface.BOLD);
        this.messageText.setTypeface(typeface1, Typeface.BOLD);
        this.detailText.setTypeface(typeface1, Typeface.BOLD);
        this.stepOneText.setTypeface(typeface1, Typeface.BOLD);
        this.stepTwoText.setTypeface(typeface1, Typeface.BOLD);
        this.stepThreeText.setTypeface(typeface1, Typeface.BOLD);
        // The message names the missing file through base_file_format or extra_file_format with
        // the package name, and the detail shows the data directory where it belongs. The two-file
        // case uses plural strings that name both files.
        if (problema == TrackItem.v2000) {
            this.messageText.setText(String.format(getString(ResourceIds.missing_file_message), String.format(getString(ResourceIds.base_file_format), this.getPackageName())));
            this.detailText.setText(String.format(getString(ResourceIds.file_location_message), AppPreferences.getDataDirectory(this)));
        } else if (problema == TrackItem.v3200000) {
            this.messageText.setText(String.format(getString(ResourceIds.missing_file_message), String.format(getString(ResourceIds.extra_file_format), this.getPackageName())));
            this.detailText.setText(String.format(getString(ResourceIds.file_location_message), AppPreferences.getDataDirectory(this)));
        } else if (problema == TrackItem.v2000_v3200000) {
            this.messageText.setText(String.format(getString(ResourceIds.missing_files_message),
                    String.format(getString(ResourceIds.base_file_format), this.getPackageName()),
                    String.format(getString(ResourceIds.extra_file_format), this.getPackageName())));
            this.detailText.setText(String.format(getString(ResourceIds.files_location_message), AppPreferences.getDataDirectory(this)));
        }
    }
}
