package com.talvovio.tmk.codec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * 注册页的图形验证码：随机4位字符画在Bitmap上，getCode()返回最近一次的字符。
 */
public class CaptchaManager {
    private static final String CHARS = "23456789abcdefghjkmnpqrstuvwxyz";
    private static final int WIDTH = 200, HEIGHT = 80;
    private static CaptchaManager instance;
    private final Random random = new Random();
    private String code = "";

    public static synchronized CaptchaManager getInstance() {
        if (instance == null) {
            instance = new CaptchaManager();
        }
        return instance;
    }

    /** 生成新验证码并返回其图片。 */
    public Bitmap createBitmap() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        code = sb.toString();
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(238, 238, 238));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(48);
        paint.setFakeBoldText(true);
        paint.setStrokeWidth(2);
        for (int i = 0; i < code.length(); i++) {
            paint.setColor(Color.rgb(random.nextInt(160), random.nextInt(160), random.nextInt(160)));
            canvas.drawText(String.valueOf(code.charAt(i)), 20 + i * 45, 52 + random.nextInt(16), paint);
        }
        for (int i = 0; i < 3; i++) { // 干扰线
            canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
        }
        return bitmap;
    }

    public String getCode() {
        return code;
    }
}
