// Stand-in of the Cordova 2.x host API: the older package name of the plug-in base class.
package com.phonegap.api;

public abstract class Plugin extends org.apache.cordova.api.Plugin {
}
