/*
 * Lets script code open the system contacts app, either to insert a contact prefilled from a
 * script object or to pick a phone entry and get its number and name back through a script
 * callback. getInstance lazily creates one shared instance. select registers the callback, starts
 * the picker under a fixed request code and installs a result listener on the current
 * DevilActivity. That listener handles only its own request code and queries the returned URI for
 * the number and display name.
 */
package kr.co.ralnodor.devil.core.contact;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.javascript.RhinoUtil;

import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;

public class DevilContact {

    private static DevilContact instance;
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static DevilContact getInstance() {
        if(null == instance)
            instance = new DevilContact();

        return instance;
    }

    public void add(final NativeObject params) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        // Each of name, email and phone becomes an extra only when the key is present, and values
        // are passed through toString, so non-string script values arrive as their string form.
        if(null != params.get("name")) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, params.get("name").toString());
        }
        if(null != params.get("email")) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, params.get("email").toString());
        }
        if(null != params.get("phone")) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, params.get("phone").toString());
        }

        JevilInstance.getCurrentInstance().getActivity().startActivity(intent);
    }

    public void select(final NativeObject params, final Function function) {

        // The callback goes to RhinoUtil.registFunction before the picker starts, and later
        // results are delivered through RhinoUtil.callbackFunction.
        RhinoUtil.registFunction(function);
        Intent intent = new Intent (Intent.ACTION_PICK);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        JevilInstance.getCurrentInstance().getActivity().startActivityForResult(intent, 43123);
        ((DevilActivity)JevilInstance.getCurrentInstance().getActivity()).setOnActivityResult(new DevilSdk.OnActivityResult() {
            @Override
            public boolean onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
                // Results with any other request code return false, leaving them unhandled here;
                // this one always returns true, even after an error.
                if(requestCode == 43123) {
                    try {
                        // A null result intent is reported to the script as r false with the
                        // message Canceled.
                        if(data == null) {
                            RhinoUtil.callbackFunction(function, new JSONObject().put("r", false).put("msg", "Canceled"));
                            return true;
                        }

                        Uri uri = data.getData();
                        // The projection order fixes the cursor indexes read below: 0 is the phone
                        // number and 1 is the display name.
                        String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};


                        Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);


                        // An empty cursor sends no callback at all, unlike the cancel case above.
                        if (cursor != null && cursor.moveToFirst()) {
                            String number = cursor.getString(0);
                            String name = cursor.getString(1);

                            RhinoUtil.callbackFunction(function, new JSONObject().put("r", true).put("phone", number).put("name", name));
                        }

                        cursor.close();
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }

                    return true;
                }

                return false;
            }
        });
    }

}
