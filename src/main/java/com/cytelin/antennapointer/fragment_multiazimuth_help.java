/*
 * Builds a help dialog that explains how to type one or more azimuths, with optional distances and
 * sector widths. onCreateView inflates a layout shared with the sector help and hides the title
 * bar. It then fills the text view with HTML help chosen by the device's default language and
 * makes the button close the dialog. No state is kept beyond the two view references.
 */
package com.cytelin.antennapointer;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

/**
 * Both views are looked up in onCreateView and stay null until it runs.
 */
public class fragment_multiazimuth_help extends DialogFragment {    TextView help;
    Button ok;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sector_help, container, true);
        // Removes the dialog's title bar so only the help text and button show; requestFeature has
        // to run before the window's content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        help = (TextView) view.findViewById(R.id.help);

        // getLanguage returns the language code, so any Polish locale such as pl_PL takes this
        // branch and every other language falls back to English.
        if(Locale.getDefault().getLanguage().equals("pl")){
            String pl="<p><b>Składnia:</b></p>\n\n" +
                    "&lt;azymut&gt;<br><br>\n" +
                    "&lt;azymut&gt;&lt;dwukropek&gt;&lt;odległość&gt;<br><br>\n" +
                    "&lt;stary azymut&gt;&lt;nowy azymut&gt;<br><br>\n" +
                    "&lt;stary azymut&gt;&lt;nowy azymut&gt;&lt;dwukropek&gt;&lt;odległość&gt;<br><br>\n" +
                    "&lt;stary azymut&gt;&lt;nowy azymut&gt;&lt;dwukropek&gt;&lt;stara odległość&gt;&lt;nowa odległość&gt;<br><br>\n" +
                    "&lt;azymut&gt;&lt;szerokość od&gt;&lt;szerokość do&gt;&lt;dwukropek&gt;&lt;odległość&gt;\n";
            // The examples show that the 10 km default distance applies whenever no colon and
            // distance follow the azimuths.
            String przyklady="<p><b>Przykłady: </b></p>\n" +
                    "\"120\" – wstawia linię na mapie z azymutem 120° i odległości domyślnej 10 km<br><br>\n" +
                    "\"120 : 35\" – wstawia linię na mapie z azymutem 120° i odległości 35 km<br><br>\n" +
                    "\"120 30\" – wstawia linie azymutu 120° i 30°, odległość domyślna 10 km<br><br>\n" +
                    "\"120 30 : 15\" - wstawia linie azymutu 120° i 30, odległość 15 km<br><br>\n";

            // Html.fromHtml turns &lt; and &gt; into literal angle brackets and ignores the "\n"
            // characters, so line breaks come only from the br and p tags.
            help.setText(Html.fromHtml(pl+przyklady));
        }else{

            // Same six syntax forms and four examples as the Polish text, written in English.
            String en="<p><b>syntax:</b></p>\n\n" +
                    "&lt;azimuth&gt;<br><br>\n" +
                    "&lt;azimuth&gt;&lt;colon&gt;&lt;distance&gt;<br><br>\n" +
                    "&lt;old azimuth&gt;&lt;new azimuth&gt;<br><br>\n" +
                    "&lt;old azimuth&gt;&lt;new azimuth&gt;&lt;colon&gt;&lt;distance&gt;<br><br>\n" +
                    "&lt;old azimuth&gt;&lt;new azimuth&gt;&lt;colon&gt;&lt;old distance&gt;&lt;new distance&gt;<br><br>\n" +
                    "&lt;azimuth&gt;&lt;sector from&gt;&lt;sector to&gt;&lt;colon&gt;&lt;distance&gt;<br><br>\n";
            String przyklady="<p><b>examples: </b></p>\n" +
                    "\"120\" – insert line on map on azimuth 120° and default distance 10 km<br><br>\n" +
                    "\"120 : 35\" – insert line on map on azimuth 120° and distance 35 km<br><br>\n" +
                    "\"120 30\" – insert azimuth line on 120° and 30°, default distance 10 km<br><br>\n" +
                    "\"120 30 : 15\" - insert azimuth line on 120° and 30°, distance 15 km<br><br>\n";

            help.setText(Html.fromHtml(en+przyklady));
        }


        // The layout's button with id save serves as the OK button of this dialog.
        ok = (Button) view.findViewById(R.id.save);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment_multiazimuth_help.this.dismiss();
            }
        });

        return view;
    }

}
