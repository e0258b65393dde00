/*
 * Runs Android speech recognition after the microphone permission is granted and reports
 * recognized text through a single callback. listen builds a recognizer intent and a listener. The
 * language comes from param "locale" (default "ko-KR"), and partial results are requested when
 * "streaming" is true. Partial hypotheses are answered as {"r":true,"end":false,"text":...}, the
 * final one as {"r":true,"end":true,"text":...}, and an error or a refused permission as null. The
 * recognizer is kept in a shared field so that stop can end listening.
 */
package kr.co.ralnodor.devil.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;
import java.util.stream.Collectors;

import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.permission.DevilPermission;

import org.json.JSONObject;

public class DevilSpeechRecognizer {
    private static final String TAG = "DevilSpeechRecognizer";
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static DevilSpeechRecognizer instance;
    /**
     * Recognizer made by the latest listen; each listen replaces it, and stop clears it.
     */
    SpeechRecognizer recognizer;
    public static DevilSpeechRecognizer getInstance() {
        if (instance == null) {
            instance = new DevilSpeechRecognizer();
        }
        return instance;
    }

    /**
     * stopListening ends audio capture but still lets speech heard so far be recognized. The
     * listener stays attached, so the callback can still receive a final answer after this.
     */
    public void stop() {
        if (recognizer != null) {
            recognizer.stopListening();
            recognizer = null;
        }
    }

    public interface DevilSpeechRecognizerCallback {
        void onComplete(JSONObject result);
    }
    /**
     * When streaming, the callback may be called many times: once for each non-empty partial
     * hypothesis and once more for the final result or the error. Otherwise it is called once.
     */
    public void listen(Activity activity, JSONObject param, DevilSpeechRecognizerCallback callback) {
        // Read before the permission request and captured by the listener below.
        boolean streaming = param.optBoolean("streaming", false);

        DevilPermission.getInstance().request(activity, new String[] {"android.permission.RECORD_AUDIO"}, new DevilPermission.PermissionCallback() {
            @Override
            public void onComplete(boolean granted) {
                if (granted) {
                    try {
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        // The package name and the recognizer's context come from the current
                        // script instance's activity; the activity argument is used only to ask
                        // for the permission.
                        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, JevilInstance.getCurrentInstance().getActivity().getPackageName());

                        // Partial hypotheses are requested only with this extra, so only streaming
                        // callers get "end":false answers.
                        if (streaming) {
                            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                        }

                        // A BCP 47 language tag such as "en-US"; Korean is used when "locale" is
                        // absent.
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, param.optString("locale", "ko-KR"));

                        recognizer = SpeechRecognizer.createSpeechRecognizer(JevilInstance.getCurrentInstance().getActivity());
                        recognizer.setRecognitionListener(new RecognitionListener() {
                            @Override
                            public void onReadyForSpeech(Bundle params) {
                                Log.e(TAG, "onReadyForSpeech");
                            }

                            @Override
                            public void onBeginningOfSpeech() {
                                Log.e(TAG, "onBeginningOfSpeech");
                            }

                            @Override
                            public void onRmsChanged(float rmsdB) {
                                Log.e(TAG, "onRmsChanged");
                            }

                            @Override
                            public void onBufferReceived(byte[] buffer) {
                                Log.e(TAG, "onBufferReceived");
                            }

                            @Override
                            public void onEndOfSpeech() {
                                Log.e(TAG, "onEndOfSpeech");
                            }

                            @Override
                            public void onError(int error) {
                                // error is one of SpeechRecognizer's ERROR_ codes. It is only
                                // logged, and the caller gets null without the code.
                                Log.e(TAG, "" + error);
                                try {
                                    // Exceptions thrown by the caller's callback go to the
                                    // exception handler instead of escaping from the listener.
                                    callback.onComplete(null);
                                } catch (Exception e) {
                                    DevilExceptionHandler.handle(e);
                                }
                            }

                            @Override
                            public void onResults(Bundle results) {
                                Log.e(TAG, "onResults");
                                // Only the top hypothesis is answered, as with partial results.
                                ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                                // An empty list still produces a final answer, with empty text, so
                                // callers waiting for "end":true get one.
                                String text = matches.size() > 0 ? matches.get(0) : "";
                                try {
                                    callback.onComplete(new JSONObject().put("r", true).put("end", true).put("text", text));
                                } catch (Exception e) {
                                    DevilExceptionHandler.handle(e);
                                }
                            }

                            @Override
                            public void onPartialResults(Bundle partialResults) {
                                ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                                // Streams need API 24 (N); on older devices the partial list is
                                // not logged but is still reported below.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Log.e(TAG, "onPartialResults " + matches.stream().collect(Collectors.joining(",")));
                                }
                                try {
                                    // Empty partial lists are skipped, unlike final results.
                                    if (matches.size() > 0) {
                                        callback.onComplete(new JSONObject().put("r", true).put("end", false).put("text", matches.get(0)));
                                    }
                                } catch (Exception e) {
                                    DevilExceptionHandler.handle(e);
                                }
                            }

                            @Override
                            public void onEvent(int eventType, Bundle params) {
                                Log.e(TAG, "onEvent");
                            }
                        });
                        recognizer.startListening(intent);
                    } catch (Exception e) {
                        // Setup failures, such as recognizer creation throwing, go to the handler
                        // with the current instance's data; the callback is not called in that
                        // case.
                        DevilExceptionHandler.handle(JevilInstance.getCurrentInstance().getActivity(), JevilInstance.getCurrentInstance().getData(), e);
                    }
                } else {
                    // A refused permission is answered the same way as a recognition error.
                    callback.onComplete(null);
                }
            }
        });
    }
}
