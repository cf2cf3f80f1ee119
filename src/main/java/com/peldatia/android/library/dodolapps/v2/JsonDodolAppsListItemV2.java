/*
 * Plain data holder for one app entry with no logic; only weight is package-private rather than
 * public.
 */
package com.peldatia.android.library.dodolapps.v2;

public class JsonDodolAppsListItemV2 {
    public String title;
    public String packageName;
    public String imageUrl;
    public String description;
    public int bannerNo;
    public String linkUrl;
    int weight;
}
