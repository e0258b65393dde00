/*
 * Renders a bound value as a QR code or a Code 128 barcode in an image view that fills the layer.
 * construct reads the value key and the type from the layer's qrcode object. applyRule re-encodes
 * only when the value changes, builds the bitmap with ZXing on a worker thread and posts it to the
 * main thread. lastCode, read on both threads, lets a finished encode be discarded once a newer
 * value has arrived.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class ReplaceRuleQrcode extends ReplaceRule {
    /**
     * Defaults to QR; a type other than qr or bar keeps this default.
     */
    BarcodeFormat barcodeFormat = BarcodeFormat.QR_CODE;

    /**
     * Last value sent for encoding; null until the first non-null value.
     */
    String lastCode = null;

    @Override
    public void construct(Context context, WildCardMeta wildCardMeta, View parentView, WildCardFrameLayout wildCardFrameLayout, JSONObject replaceJsonLayer, int layerIndex, Map<String, Object> layerAnimProperties) {
        super.construct(context, wildCardMeta,parentView, wildCardFrameLayout, replaceJsonLayer, layerIndex,layerAnimProperties);


        ImageView imageView = new ImageView(context);
        // FIT_XY stretches the bitmap to the view, so a fixed-size QR bitmap still fills the
        // layer.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setAdjustViewBounds(true);
        FrameLayout.LayoutParams imageViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT);
        imageView.setLayoutParams(imageViewLayoutParams);
        wildCardFrameLayout.addView(imageView);

        this.replaceView = imageView;
        this.replaceJsonKey = replaceJsonLayer.optJSONObject("qrcode").optString("code");
        String barcodeType = replaceJsonLayer.optJSONObject("qrcode").optString("type","qr");
        if(barcodeType.equals("qr")){
            barcodeFormat = BarcodeFormat.QR_CODE;
        }
        else if(barcodeType.equals("bar")){
            barcodeFormat = BarcodeFormat.CODE_128;
        }

    }

    @Override
    public void applyRule(Context context, WildCardMeta wildCardMeta, NativeObject mainNativeObject) {
        String code = MappingSyntaxInterpreter.interpret(replaceJsonKey,mainNativeObject);
        // A null value leaves the current image in place, and a repeat of lastCode skips encoding.
        if(code != null && !code.equals(lastCode)){
            lastCode = code;
            new Thread(new Runnable() {
                public void run() {
                    try {
                        ImageView bv = ((ImageView)replaceView);
                        // Barcode size is the parent layer's layout width and height.
                        int width = ((View)bv.getParent()).getLayoutParams().width;
                        int height = ((View)bv.getParent()).getLayoutParams().height;

                        if(barcodeFormat == BarcodeFormat.QR_CODE){
                            // QR codes are always encoded at 550 by 550 pixels, whatever the layer
                            // size.
                            width = 550;
                            height = 550;
                        }
                        // An unsupported format makes encodeAsBitmap return null, which the posted
                        // runnable then sets, clearing the image.
                        Bitmap b = encodeAsBitmap(code,barcodeFormat,width,height);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // A newer value's image may have been set already.
                                if (code.equals(lastCode)) bv.setImageBitmap(b);
                            }
                        });

                    } catch(WriterException e){
                        // On a WriterException nothing is posted, so the previous image stays.
                        System.out.println(e.toString());
                    }
                }
            }).start();
        }
    }

    private static final int WHITE = 0xFFFFFFFF; // Color white 정의
    private static final int BLACK = 0xFF000000; // Color Black 정의


    /**
     * Turns contents into a ZXing bit matrix and then into an ARGB bitmap of the matrix's own
     * size, with one pixel per cell, black where the cell is set.
     */
    public Bitmap encodeAsBitmap(String contents, BarcodeFormat format,
                                 int width, int height) throws WriterException {
        String contentsToEncode = contents;
        if (contentsToEncode == null) {
            return null; // 사용자가 입력한 contents가 null 일경우 null 설정
        }
        Map<EncodeHintType, Object> hints = null;
        String encoding = guessAppropriateEncoding(contentsToEncode); // 문자열을 어떤 Encoding으로 변환할지 설정하기 위해 인코딩 가이드를 해줌
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding); // 문자열을 Encoding 설정
        }
        MultiFormatWriter writer = new MultiFormatWriter(); // 다중 포맷 인코딩을 정의
        BitMatrix result = null;
        try {
            result = writer.encode(contentsToEncode, format, width, height, hints); // Matrix로 인코딩을 해줌.(QR코드, 사이즈 입력)
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            System.out.println(iae.toString());
            return null;
        }

        int w = result.getWidth();
        int h = result.getHeight(); // 인코딩된 매트릭스의 사이즈를 받아옴
        int[] pixels = new int[w * h]; // w*h길이의 정수배열 설정
        for (int y = 0; y < h; y++) {
            // Pixels are stored row by row: with w 550, cell (3, 2) lands at index 2*550+3 = 1103.
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE; // QR code에서 입력된 값이 true면 BLACK 지정, false면 WHITE 지정
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h); // 묘화 영역의 크기와 픽셀의 Color 값을 가지는 배열을 설정하여 그림
        return bitmap;
    }


    /**
     * Asks for UTF-8 only when some character is above 0xFF. "가" (U+AC00) triggers it, while
     * "café", whose é is 0xE9, returns null and passes no hint.
     */
    private String guessAppropriateEncoding(CharSequence contents) { // 문자열에 대한 인코딩 가이드
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null; // charset 설정을 안할 경우 default 값은 ISO-8859-1로 설정
    }
}
