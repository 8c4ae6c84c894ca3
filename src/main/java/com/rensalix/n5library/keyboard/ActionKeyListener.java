/*
 * Declares the broadcast action strings for keyboard key events, one for any key and one each for
 * keys A to D. Also declares an abstract listener base whose constructor hands a context and one
 * action string to BroadcastListener.
 */
package com.rensalix.n5library.keyboard;

import android.content.Context;

import com.rensalix.n5library.broadcast.BroadcastListener;

public abstract class ActionKeyListener extends BroadcastListener
{
    /************************** Any Key Pressed Event ****************************/
    public static final String ACTION_N5_KBD_KEY_ANY = "com.rensalix.n5service.ACTION_N5_KBD_KEY_ANY";

    /****************** Key A Pressed Event **********************/
    public static final String ACTION_N5_KBD_KEY_A = "com.rensalix.n5service.ACTION_N5_KBD_KEY_A";

    /****************** Key B Pressed Event **********************/
    public static final String ACTION_N5_KBD_KEY_B = "com.rensalix.n5service.ACTION_N5_KBD_KEY_B";

    /****************** Key C Pressed Event **********************/
    public static final String ACTION_N5_KBD_KEY_C = "com.rensalix.n5service.ACTION_N5_KBD_KEY_C";

    /****************** Key D Pressed Event **********************/
    public static final String ACTION_N5_KBD_KEY_D = "com.rensalix.n5service.ACTION_N5_KBD_KEY_D";

    /**
     * The action string s goes to the superclass unchanged, so each subclass chooses which key
     * event it is built for, for example ACTION_N5_KBD_KEY_A.
     */
    public ActionKeyListener(Context c, String s)
    {
        super(c, s);
    }
}
