package com.caldevik.newovlinkproject;

/**
 * Draws the point test's trace (the "OTDR" extra, a PointDataResolve) as DrawModOtdrActivity
 * draws the template, with the pole line at the located point, the file's tail value.
 */
public class DrawPointOtdrActivity extends DrawModOtdrActivity {
}
