package com.ralnetro.drj;

import org.apache.cordova.CallbackContext;

public class Globals {
    public static CallbackContext uploadCallBack;
}
