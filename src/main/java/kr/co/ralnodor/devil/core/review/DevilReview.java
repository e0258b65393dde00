/*
 * Decides when to ask for a store rating and then starts the Google Play in-app review flow.
 * reviewShouldShow keeps a JSON record of the distinct days it was called, stored through
 * Jevil.save, and returns true on the fifth such day. review calls it first and only then asks
 * ReviewManager for review info and launches the flow.
 */
package kr.co.ralnodor.devil.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.text.SimpleDateFormat;
import java.util.Iterator;

import kr.co.ralnodor.devil.core.javascript.Jevil;

import org.json.JSONObject;

/**
 * 리뷰, 평가 컨트롤
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class DevilReview {

    private static DevilReview instance;


    public static DevilReview getInstance() {
        if(instance == null) {
            instance = new DevilReview();
        }
        return instance;
    }

    private final String REVIEW_RECORD_DATE = "REVIEW_RECORD_DATE";         // 저장 달력
    private final String REVIEW_SHOWED = "REVIEW_SHOWED";                   // 리뷰창 보여줬는지(N/Y)

    public DevilReview() {}

    // Each call adds today's yyyyMMdd key to the stored record, and a second call on the same day
    // overwrites that key, so the count grows only once per day. With four earlier days stored,
    // today's call makes five keys and returns true. At that point it saves REVIEW_SHOWED as "Y",
    // so every later call returns false at the first check. Any exception also returns false.
    public boolean reviewShouldShow(Activity activity) {
        try {
            String recordDate = Jevil.get(REVIEW_RECORD_DATE);      ///저장된 출석기록 얻음
            String alreadyReview = Jevil.get(REVIEW_SHOWED);        ///저장된 평가 여부 얻음


            if(alreadyReview != null) {                             ///이미 친 경우 보여주지 않음
                return false;
            } else {
                /////// 평가 이전 유저인 경우, 5일간 기록해서 보여줄지 판단                 //////////////////////////////////////////////////////////////////////
                if(recordDate == null) {
                    // An empty JSON object starts the record on the first call.
                    recordDate = "{}";
                }

                JSONObject j = new JSONObject(recordDate);
                j.put(new SimpleDateFormat("yyyyMMdd").format(System.currentTimeMillis()), true);       ///현재 날짜 추가

                Iterator<String> keys = j.keys();

                int count = 0;
                while(keys.hasNext()) {     /// 일자 출석 기록 카운팅
                    String key = keys.next();
                    count++;
                }

                Jevil.save(REVIEW_RECORD_DATE, j.toString());

                if(count >= 5) {    ///5일째가 되면
                    Jevil.save(REVIEW_SHOWED, "Y");         ///평가창 보여줬다 이제부터 끝
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean review(Activity activity) {
        if(!reviewShouldShow(activity)) {
            return false;
        }

        // Reaching here means this call has just marked the review as shown. The request and
        // launch complete asynchronously, and the method returns true without waiting for them.
        ReviewManager manager = ReviewManagerFactory.create(activity.getApplicationContext());
        com.google.android.gms.tasks.Task<com.google.android.play.core.review.ReviewInfo> request = manager.requestReviewFlow();


        request.addOnCompleteListener(request_task -> {
            if (request_task.isSuccessful()) {
                // We got the ReviewInfo object
                com.google.android.play.core.review.ReviewInfo reviewInfo = request_task.getResult();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // The flow has finished; no matter the result, nothing more is done here.
                    }
                });
            } else {
                @com.google.android.play.core.review.model.ReviewErrorCode int reviewErrorCode = ((ReviewException) request_task.getException()).getErrorCode();
            }
        });

        return true;
    }
}
