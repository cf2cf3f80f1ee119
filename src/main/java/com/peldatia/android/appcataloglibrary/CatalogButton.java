package com.peldatia.android.appcataloglibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.peldatia.android.appcataloglibrary.util.CheckNew;

public class CatalogButton extends ImageButton {

    private static final String TAG = "CatalogButton";

    private OnVersionCheckListener versionCheckListener;

    private int height = 48;

    private int animation = Animation.SLIDE_LEFT_TO_RIGHT;

    private Context context;

    /**
     * With no looper argument, this binds to the thread that constructs the view. msg.what carries
     * either the version-check marker or a drawable resource id, so a resource id equal to
     * HANDLER_TYPE_VERSION would be read as a version result.
     */
    private Handler updateIconHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 버전 체크 결과 메시지, 그 외에는 표시할 이미지 리소스 id
                case CheckNew.HANDLER_TYPE_VERSION:
                    if (versionCheckListener != null) {
                        versionCheckListener.onVersionCheck(msg.arg1, msg.arg2);
                    }
                    break;
                default:
                    setImageResource(msg.what);
                    break;
            }
        }
    };

    public CatalogButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the field, which setContext may have replaced, rather than the view's own
                // context.
                startCatalogActivity(CatalogButton.this.context);
            }
        });
        // This must run before updateButton so that CheckNew's static image ids are assigned
        // before CheckNew.update is called.
        checkImageResources(attrs);


        updateButton();


    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * 이미지 타입에 따라 이미지 자원을 설정한다.
     * @param attrs AttributeSet
     */
    private void checkImageResources(AttributeSet attrs) {

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CatalogButton);
        String imageTypeValue = typedArray.getString(R.styleable.CatalogButton_image_type);
        typedArray.recycle();

        // A missing or unrecognised image_type leaves CheckNew's current ids unchanged.
        ImageType imageType = ImageType.of(imageTypeValue);
        if ( imageType != null ) {
            setImageNormalResId(imageType.getNormalImage());
            setImageNewResId(imageType.getUpdateImage());
        }

    }

    public void startCatalogActivity(Context context) {

        // Entering the catalog resets the icon to the normal image.
        setImageNormal();

        Intent intent = new Intent(context, CatalogActivity.class);

        intent.putExtra("height", height);
        // The activity gets the reverse transition for its own closing.
        intent.putExtra("animation", Animation.getReverse(animation));

        context.startActivity(intent);

        // The opening transition runs only when the context is an Activity.
        if (context instanceof Activity) {
            Animation.run((Activity) context, animation);
        }
    }

    /**
     * 인벤 아이콘 버전 체크 리스너 설정
     * 매번 버전 체크시마다 콜백함
     *
     * @param listener
     */
    public void setOnVersionCheckListener(OnVersionCheckListener listener) {
        this.versionCheckListener = listener;
    }

    /**
     * 캐터로그 화면 상단 높이 설정
     *
     * @param height
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * 캐터로그 화면 애니메이션 설정
     * {@link Animation}
     *
     * @param animation
     */
    public void setAnimation(int animation) {
        this.animation = animation;
    }

    /**
     * 업데이트할 버전이 있는지 없는지 체크한다.
     * 업데이트할 버전이 있으며 업데이트 아이콘 변경과 리스너가 콜백됨.
     */
    public void updateButton() {
        CheckNew.update(updateIconHandler, getContext());
    }

    /**
     * 노말 아이콘으로 변경 (새로운 업데이트가 없는경우)
     * 캐터로그 화면으로 진입시에 호출됨.
     */
    public void setImageNormal() {
        // The image change goes through the handler, so it happens later on the handler's thread.
        updateIconHandler.sendEmptyMessage(CheckNew.imageResIdNormal);
    }

    /**
     * 노말 상태시 보여질 아이콘 설정
     * @param resourceId (아이콘뿐만 아니라 normal,press 등이 포함된 selector도 가능)
     */
    public void setImageNormalResId(int resourceId) {
        // This is static, so it affects every CatalogButton, and the last value set wins.
        CheckNew.imageResIdNormal = resourceId;
    }

    /**
     * 새로운 앱 업데이트시 보여질 아이콘 설정
     * @param resourceId (아이콘뿐만 아니라 normal,press 등이 포함된 selector도 가능)
     */
    public void setImageNewResId(int resourceId) {
        CheckNew.imageResIdNew = resourceId;
    }


    /**
     * 버튼 이미지 타입 enum
     */
    public enum ImageType {
        DEFAULT  ("default",  R.drawable.selector_btn_catalog, R.drawable.selector_btn_catalog_new),
        GRAY     ("gray"   ,  R.drawable.selector_btn_catalog_gray, R.drawable.selector_btn_catalog_new_gray);

        private String   mTypeName    = "default";

        private int     mNormalImage;
        private int     mUpdateImage;


        private ImageType(String typeName, int normalImage, int updateImage) {
            this.mTypeName    =   typeName;
            this.mNormalImage =   normalImage;
            this.mUpdateImage =   updateImage;
        }

        public String   getTypeName()      { return mTypeName; }
        public int      getNormalImage()   { return mNormalImage; }
        public int      getUpdateImage()   { return mUpdateImage; }


        public static ImageType of(String typeName) {
            if ( typeName != null ) {
                for (ImageType imageType : values()) {
                    // Matching is case-insensitive, so "Gray" selects GRAY. Null or unknown names
                    // return null.
                    if (imageType.getTypeName().equalsIgnoreCase(typeName)) {
                        return imageType;
                    }
                }
            }

            return null;
        }

    }

}
