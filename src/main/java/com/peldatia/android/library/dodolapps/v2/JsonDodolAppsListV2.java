/*
 * Groups app entries with a random flag and a separate size field; nothing checks size against the
 * list.
 */
package com.peldatia.android.library.dodolapps.v2;

import java.util.ArrayList;

public class JsonDodolAppsListV2 {
    boolean                         random;
    ArrayList<JsonDodolAppsListItemV2> list;
    int size;
}
