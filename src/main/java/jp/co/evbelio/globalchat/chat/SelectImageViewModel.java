/*
 * Sends image and video-link messages to a Messageable through ChatClient, and each send returns
 * an Observable of the resulting KiiObject. The argument methods store their inputs in fields and
 * then call the no-argument methods, which send whatever was stored last. sendImage first uploads
 * the stored bitmap. Only after a successful upload does it send the returned URL, passing that
 * inner stream's events on to its own subscriber.
 */
package jp.co.evbelio.globalchat.chat;

import android.content.Context;
import android.graphics.Bitmap;

import com.kii.cloud.storage.KiiObject;

import jp.co.evbelio.globalchat.aws.AWSClient;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;

public class SelectImageViewModel {

    private Context mContext;
    private Messageable mMessageable;

    private Bitmap mBitmap;
    /**
     * Shared by image sends and video sends, so it holds whichever URL or thumbnail was stored
     * last.
     */
    private String mImageUrl;
    private String mYoutubeId;

    // Life Cycle

    public SelectImageViewModel(Context context, Messageable messageable) {
        mContext = context;
        mMessageable = messageable;
    }

    // Send Image Methods

    public Observable<KiiObject> sendImage(Bitmap bitmap) {
        mBitmap = bitmap;

        return sendImage();
    }

    public Observable<KiiObject> sendImage() {
        // Observable.create defers the upload until subscription, so each subscription uploads the
        // bitmap again.
        return Observable.create(new Observable.OnSubscribe<KiiObject>() {
            @Override
            public void call(final Subscriber<? super KiiObject> subscriber) {
                AWSClient.sharedClient(mContext).upload(mBitmap, AWSClient.ImageType.CHAT, new AWSClient.OnUploadCallback() {
                    @Override
                    public void onUpload(boolean success, String URL) {
                        if (success) {
                            // Going through sendImageUrl(String) also stores the uploaded URL in
                            // mImageUrl.
                            sendImageUrl(URL).subscribe(new Observer<KiiObject>() {
                                @Override
                                public void onCompleted() {
                                    subscriber.onCompleted();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    subscriber.onError(e);
                                }

                                @Override
                                public void onNext(KiiObject kiiObject) {
                                    subscriber.onNext(kiiObject);
                                }
                            });
                        } else {
                            // A failed upload reaches the subscriber as a plain Exception with no
                            // message or cause.
                            subscriber.onError(new Exception());
                        }
                    }
                });
            }
        });
    }

    public Observable<KiiObject> sendImageUrl(String imageUrl) {
        mImageUrl = imageUrl;

        return sendImageUrl();
    }

    public Observable<KiiObject> sendImageUrl() {
        return ChatClient.getInstance(mContext).sendImageUrl(mImageUrl, mMessageable);
    }

    public Observable<KiiObject> sendYoutube(String youtubeId, String thumbnailUrl) {
        // The thumbnail goes into the same mImageUrl used by image sends, so a later
        // sendImageUrl() would send this thumbnail.
        mImageUrl = thumbnailUrl;
        mYoutubeId = youtubeId;

        return sendYoutube();
    }

    public Observable<KiiObject> sendYoutube() {
        return ChatClient.getInstance(mContext).sendYoutube(mYoutubeId, mImageUrl, mMessageable);
    }
}
