/*
 * Maps in-app URL paths to tracking category paths for the given app id. The constructor builds a
 * table keyed by that id, holding path prefixes plus a "[default]" fallback. getCpByUrl returns
 * the value of a prefix the URL starts with, or else the fallback.
 */
package tormeto.com.mobilewrapper;

import android.support.v4.util.ArrayMap;

import java.util.Map;

public class OewaTrackingService {

    /**
     * The outer key is always the constructor's app id; the field stays null unless that id is one
     * of the five handled below.
     */
    private ArrayMap<String, ArrayMap<String, String>> cps;
    private String app_id = "";

    /**
     * app_id must be non-null, since equals is called on it.
     */
    public OewaTrackingService(String app_id) {
        this.app_id = app_id;

        if (this.app_id.equals("immott")) {
            this.cps = new ArrayMap<>();

            ArrayMap<String, String> tmp = new ArrayMap<>();
            tmp.put("[default]",         "Service/Rubrikenmaerkte/Immobilienmarkt");
            tmp.put("/firmenverzeichnis", "Service/Verzeichnisse/BranchenUnternehmensverzeichnisse");
            tmp.put("/immobilien-blog",  "RedCont/Immobilien/BaugewerbeUndImmobilien");

            this.cps.put(this.app_id, tmp);
        }

        if (this.app_id.equals("jobstt")) {
            this.cps = new ArrayMap<>();

            ArrayMap<String, String> tmp = new ArrayMap<>();
            tmp.put("[default]",  "Service/Rubrikenmaerkte/Stellenanzeige/jobs.tt.com");
            tmp.put("/job-blog", "RedCont/Karriere/KarriereUeberblick/jobs.tt.com");

            this.cps.put(this.app_id, tmp);
        }

        if (this.app_id.equals("laendlejob")) {
            this.cps = new ArrayMap<>();

            ArrayMap<String, String> tmp = new ArrayMap<>();
            tmp.put("[default]",  "Service/Rubrikenmaerkte/Stellenanzeige/LAENDLEJOB");
            this.cps.put(this.app_id, tmp);
        }

        if (this.app_id.equals("laendleimmo")) {
            this.cps = new ArrayMap<>();

            ArrayMap<String, String> tmp = new ArrayMap<>();
            tmp.put("[default]",  "Service/Rubrikenmaerkte/Immobilienmarkt/LAENDLEIMMO");
            this.cps.put(this.app_id, tmp);
        }

        if (this.app_id.equals("meldazo")) {
            this.cps = new ArrayMap<>();

            ArrayMap<String, String> tmp = new ArrayMap<>();
            tmp.put("[default]",  "Service/Rubrikenmaerkte/Automarkt/meldazo-app");
            this.cps.put(this.app_id, tmp);
        }
    }

    public String getCpByUrl(String url) {
        // If the constructor matched no known id, cps is null here and this throws
        // NullPointerException.
        ArrayMap<String, String> mapping = this.cps.get(this.app_id);

        String defaultCp = mapping.get("[default]");

        // ArrayMap iterates in key-hash order, not put order, so overlapping prefixes have no
        // insertion-order priority. Example for jobstt: "/job-blog/tipps" returns the Karriere
        // path, while "/suche" falls through to the default.
        for (Map.Entry<String, String> entry : mapping.entrySet()) {
            String prefix = entry.getKey();
            String cp = entry.getValue();

            if (url.startsWith(prefix)) {
                return cp;
            }
        }

        return defaultCp;
    }
}
