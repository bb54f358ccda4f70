// Stand-in for Google Play services' connection result: the stand-in GoogleApiClient always connects,
// so no failure result is ever made; the type is here for the failure callback's signature.
package com.google.android.gms.common;

public class ConnectionResult {
}
