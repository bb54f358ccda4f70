// Stand-in for Google Play services' API token (such as LocationServices.API) that a GoogleApiClient adds.
package com.google.android.gms.common.api;

public final class Api {
}
