package com.garraren.edgelighting;

/**
 * The content mode (the page MainScrollingActivity shows) and the ad mode (0 and 1 load ads) that
 * EdgeApplication's feature mode sets. Shared static ints with no synchronization; adMode is -1
 * until then.
 */
public class RequestIds {
    public static int contentMode = 0;
    public static int adMode = -1;
}
