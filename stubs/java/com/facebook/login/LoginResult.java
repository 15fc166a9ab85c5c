// Stand-in for the Facebook SDK's login result. The stand-in signs nobody in, so
// none is ever made; the callers only name the type.
package com.facebook.login;

public class LoginResult {
}
