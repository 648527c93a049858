package com.calrefen.android.sdk;

/**
 * Base of the info objects a playlist carries.
 */
class BaseInfo {

}
