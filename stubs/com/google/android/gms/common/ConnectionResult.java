package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' connection result, the argument of a failed connection.
 * The location stand-in never fails to connect, so none is ever made.
 */
public class ConnectionResult {
}
