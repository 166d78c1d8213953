// Stand-in for Google Play services (location) in this project: marks an API that a
// GoogleApiClient is built with.
package com.google.android.gms.common.api;

public class Api {
}
