/*
 * Shows a titleless dialog that explains the input syntax for azimuths, sector widths and
 * distances, with worked examples. onCreateView inflates the layout, fills the help text in Polish
 * or English according to the device's default language, and wires the button to close the dialog.
 * The text is fixed, and nothing is read back from the dialog.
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
 * Shown as a DialogFragment, so getDialog() already has a window in onCreateView and its title can
 * be removed there.
 */
public class fragment_sector_help extends DialogFragment{


    /**
     * help receives the rendered HTML help, and ok is the button found under the save id.
     */
    TextView help;
    Button ok;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        rootView = inflater.inflate(R.layout.fragment_sector_help, container ,true);
        // The no-title feature is requested on the dialog window before the view is returned, so
        // no title bar appears above the help text.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);



        help=(TextView) rootView.findViewById(R.id.help);

        // Only a default language code of exactly "pl" selects the Polish text, and every other
        // language gets the English text. The strings are HTML: entities such as &lt; and &quot;
        // show literal angle brackets and quotes, and <p>, <b> and <br> give paragraphs, bold
        // headings and spacing once Html.fromHtml renders them.
        if (Locale.getDefault().getLanguage().equals("pl"))
           help.setText(Html.fromHtml(
            "<p><b>Składnia:</b></p>\n" +"\n"+
            "&lt;azymut&gt;<br><br>" +"\n"+
            "&lt;azymut&gt;&lt;dwukropek&gt;&lt;odległość&gt;<br><br>" +"\n"+
            "&lt;azymut&gt;&lt;szerokość&gt;<br><br>" +"\n"+
            "&lt;azymut&gt;&lt;szerokość&gt;&lt;dwukropek&gt;&lt;odległość&gt;<br><br>" +"\n"+
            "&lt;azymut&gt;&lt;sektor od&gt;&lt;sektor do&gt;<br><br>" +"\n"+
            "&lt;azymut&gt;&lt;szerokość od&gt;&lt;szerokość do&gt;&lt;dwukropek&gt;&lt;odległość&gt;<br><br>" +"\n"+
            "\n"+
            "<p><b>Przykłady: </b></p>\n" +
            "&quot;120&quot; – wstawia linię na mapie z azymutem 120° i odległości domyślnej 10 km<br><br>\n" +
            "&quot;120 : 35&quot; – wstawia linię na mapie z azymuterm 120° i odległości 35 km<br><br>" +"\n"+
            "&quot;120 30&quot; – wstawia sektor na mapie z azymutem 120° i szerokości 30°, odległość domyślna 10 km<br><br>"+"\n"+
            "&quot;120 30 : 15&quot; - wstawia sektor na mapie z azymutem 120° i szerokości 30°, odległość 15 km<br><br>"+"\n"+
            "&quot;120 110 140&quot; - wstawia sektor na mapie od 110° do 140° z zaznaczoną linią na 120°, odległość 15 km"
        ));
        else
           help.setText(Html.fromHtml(
            "<p><b>syntax:</b></p>\n" +"\n"+
            "&lt;azimuth&gt;<br><br>" +"\n"+
            "&lt;azimuth&gt;&lt;colon&gt;&lt;distance&gt;<br><br>" +"\n"+
            "&lt;azimuth&gt;&lt;bandwidth&gt;<br><br>" +"\n"+
            "&lt;azimuth&gt;&lt;bandwidth&gt;&lt;colon&gt;&lt;distance&gt;<br><br>" +"\n"+
            "&lt;azimuth&gt;&lt;sector from&gt;&lt;sector to&gt;<br><br>" +"\n"+
            "&lt;azimuth&gt;&lt;sector from&gt;&lt;sector to&gt;&lt;colon&gt;&lt;distance&gt;\n" +"\n"+
            "<p><b>examples: </b></p>\n" +
            "&quot;120&quot; – insert line on map on azimuth 120° and default distance 10 km<br><br>" +"\n"+
            "&quot;120 : 35&quot; – insert line on map on azimuth 120° and distance 35 km<br><br>" +"\n"+
            "&quot;120 30&quot; – insert sector on azimuth 120°, bandwidth 30°, default distance 10 km<br><br>"+"\n"+
            "&quot;120 30 : 15&quot; - insert sector on azimuth 120°, bandwidth 30°, default distance 15 km<br><br>"+"\n"+
            "&quot;120 110 140&quot; - insert sector from 110° to 140° with line on 120°, distance 15 km"
        ));

      
        ok=(Button) rootView.findViewById(R.id.save);
        ok.setOnClickListener(new Button.OnClickListener() {
           @Override
            public void onClick(View v) {
              // Dismissing is the button's only effect, and no result is passed back to the
              // caller.
              fragment_sector_help.this.dismiss();

            }
          });



        return rootView;
    }



}
