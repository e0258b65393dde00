/*
 * Exposes the social logins to Rhino scripts as static JevilLogin functions. Each login function
 * registers the script's function with RhinoUtil and starts the matching singleton's login on the
 * current JevilInstance's activity. On completion it adds msg when one is given and r set to the
 * success flag, then calls the script function with that object. isLogin and logout only read and
 * remove the x-access-token value kept by Jevil. logoutNaver calls the script function with no
 * arguments once the logout page has loaded.
 */
package kr.co.ralnodor.devil.login.javascript;

import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.javascript.RhinoUtil;
import kr.co.ralnodor.devil.login.DevilLoginFacebook;
import kr.co.ralnodor.devil.login.DevilLoginGoogle;
import kr.co.ralnodor.devil.login.DevilLoginNaver;
import kr.co.ralnodor.devil.login.kakao.DevilLoginKakao;

import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSStaticFunction;

/**
 * Methods marked JSStaticFunction become functions of the JevilLogin object once DevilLoginSdk
 * registers this class through addCustomJevil.
 */
public class JevilLogin extends ScriptableObject {

    @Override
    public String getClassName() {
        return "JevilLogin";
    }

    @JSStaticFunction
    public static void loginGoogle(final Function function) {
        // The function is registered before login starts, because the answer arrives later through
        // the callback, after this call has returned.
        RhinoUtil.registFunction(function);
        DevilLoginGoogle.getInstance().login(
                JevilInstance.getCurrentInstance().getActivity(),
                new DevilLoginGoogle.DevilLoginGoogleCallback() {
                    @Override
                    public void onComplete(boolean success, String msg, JSONObject obj) {
                        try {
                            // For example, a cancelled Facebook login arrives as false, null and
                            // an empty object, so the script gets {r: false}. A Google failure
                            // also adds msg with the exception text.
                            if(msg != null) {
                                obj.put("msg", msg);
                            }
                            if(success) {
                                obj.put("r", true);
                            } else {
                                obj.put("r", false);
                            }
                            RhinoUtil.callbackFunction(function, obj);
                        } catch (Exception e) {
                            // A JSON or script error goes to DevilExceptionHandler with the
                            // current activity instead of back into the provider's callback.
                            DevilExceptionHandler.handle(
                                    JevilInstance.getCurrentInstance().getActivity(), null, e);
                        }
                    }
                });
    }

    @JSStaticFunction
    public static void loginKakao(final Function function) {
        RhinoUtil.registFunction(function);
        // Kakao's entry point is loginKakao rather than login; its result is wrapped the same way.
        DevilLoginKakao.getInstance().loginKakao(
                JevilInstance.getCurrentInstance().getActivity(),
                new DevilLoginKakao.DevilLoginKakaoCallback() {
                    @Override
                    public void onComplete(boolean success, String msg, JSONObject obj) {
                        try {
                            if(msg != null) {
                                obj.put("msg", msg);
                            }
                            if(success) {
                                obj.put("r", true);
                            } else {
                                obj.put("r", false);
                            }
                            RhinoUtil.callbackFunction(function, obj);
                        } catch (Exception e) {
                            DevilExceptionHandler.handle(
                                    JevilInstance.getCurrentInstance().getActivity(), null, e);
                        }
                    }
                });
    }

    @JSStaticFunction
    public static void loginFacebook(final Function function) {
        RhinoUtil.registFunction(function);
        DevilLoginFacebook.getInstance().login(
                JevilInstance.getCurrentInstance().getActivity(),
                new DevilLoginFacebook.DevilLoginFacebookCallback() {
                    @Override
                    public void onComplete(boolean success, String msg, JSONObject obj) {
                        try {
                            if(msg != null) {
                                obj.put("msg", msg);
                            }
                            if(success) {
                                obj.put("r", true);
                            } else {
                                obj.put("r", false);
                            }
                            RhinoUtil.callbackFunction(function, obj);
                        } catch (Exception e) {
                            DevilExceptionHandler.handle(
                                    JevilInstance.getCurrentInstance().getActivity(), null, e);
                        }
                    }
                });
    }

    @JSStaticFunction
    public static void loginNaver(final Function function) {
        // The outer try is needed because DevilLoginNaver.login declares throws Exception, for
        // example when a client string resource is missing.
        try {
            RhinoUtil.registFunction(function);
            DevilLoginNaver.getInstance().login(
                    JevilInstance.getCurrentInstance().getActivity(),
                    new DevilLoginNaver.DevilLoginNaverCallback() {
                        @Override
                        public void onComplete(boolean success, String msg, JSONObject obj) {
                            try {
                                if(msg != null) {
                                    obj.put("msg", msg);
                                }
                                if(success) {
                                    obj.put("r", true);
                                } else {
                                    obj.put("r", false);
                                }
                                RhinoUtil.callbackFunction(function, obj);
                            } catch (Exception e) {
                                DevilExceptionHandler.handle(
                                        JevilInstance.getCurrentInstance().getActivity(), null, e);
                            }
                        }
                    });
        } catch (Exception e) {
            DevilExceptionHandler.handle(
                    JevilInstance.getCurrentInstance().getActivity(), null, e);
        }
    }

    @JSStaticFunction
    public static boolean isLogin() {
        // "Logged in" here means only that a stored x-access-token exists; this does not check it
        // against any provider.
        if(Jevil.get("x-access-token") != null){
            return true;
        } else {
            return false;
        }
    }

    @JSStaticFunction
    public static void logout() {
        // Removes only the stored token; no provider session is ended, unlike logoutNaver.
        Jevil.remove("x-access-token");
    }

    @JSStaticFunction
    public static void logoutNaver(final Function function) {
        RhinoUtil.registFunction(function);
        DevilLoginNaver.getInstance().logout(
                JevilInstance.getCurrentInstance().getActivity(),
                new DevilLoginNaver.DevilLoginNaverLogoutCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        // The logout callback's success flag is not passed on; the script function
                        // gets no arguments.
                        RhinoUtil.callbackFunction(function);
                    }
                });
    }

}
