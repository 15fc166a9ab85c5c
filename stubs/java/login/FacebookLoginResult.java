// Stand-in for the Facebook SDK's login result (LoginResult). The stand-in signs nobody in, so
// none is ever made; the callers only name the type.
package login;

public class FacebookLoginResult {
}
