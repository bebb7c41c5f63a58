package com.pelnevio.bibleoffline_pt_ra.bibleoffline.plano;

import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.PlanosNewActivity;

/**
 * The default plans screen that the online plan list's "default" entry leads back to: the plans
 * screen with its featured, category and all-plans lists and the user's own plans.
 */
public class PlanoDefault extends PlanosNewActivity {
}
