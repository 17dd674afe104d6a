// Stand-in for androidgpxparser (not served): reads GPX 1.0/1.1 tracks and waypoints with the platform's
// XmlPullParser; elements are matched by local name, whatever their namespace.
package io.ticofab.androidgpxparser.parser;

import android.util.Xml;

import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.Track;
import io.ticofab.androidgpxparser.parser.domain.TrackPoint;
import io.ticofab.androidgpxparser.parser.domain.TrackSegment;
import io.ticofab.androidgpxparser.parser.domain.WayPoint;

import org.joda.time.DateTime;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads only tracks, segments, track points, waypoints, their names and track point times, while
 * androidgpxparser also parses elevations, routes and metadata.
 */
public class GPXParser {

    public Gpx parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            Gpx gpx = new Gpx();
            Track track = null;
            TrackSegment segment = null;
            TrackPoint point = null;
            WayPoint wayPoint = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    switch (parser.getName()) {
                        case "trk":
                            track = new Track();
                            gpx.getTracks().add(track);
                            break;
                        case "trkseg":
                            segment = new TrackSegment();
                            if (track != null)
                                track.getTrackSegments().add(segment);
                            break;
                        case "trkpt":
                            point = new TrackPoint(Double.valueOf(parser.getAttributeValue(null, "lat")),
                                    Double.valueOf(parser.getAttributeValue(null, "lon")));
                            if (segment != null)
                                segment.getTrackPoints().add(point);
                            break;
                        case "wpt":
                            wayPoint = new WayPoint(Double.valueOf(parser.getAttributeValue(null, "lat")),
                                    Double.valueOf(parser.getAttributeValue(null, "lon")));
                            gpx.getWayPoints().add(wayPoint);
                            break;
                        case "name":
                            String name = parser.nextText();
                            if (wayPoint != null)
                                wayPoint.name = name;
                            else if (point == null && segment == null && track != null)
                                track.name = name;
                            break;
                        case "time":
                            String time = parser.nextText().trim();
                            if (point != null)
                                point.time = DateTime.parse(time);
                            break;
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    switch (parser.getName()) {
                        case "trk":
                            track = null;
                            segment = null;
                            break;
                        case "trkseg":
                            segment = null;
                            break;
                        case "trkpt":
                            point = null;
                            break;
                        case "wpt":
                            wayPoint = null;
                            break;
                    }
                }
            }
            return gpx;
        } finally {
            in.close();
        }
    }
}
