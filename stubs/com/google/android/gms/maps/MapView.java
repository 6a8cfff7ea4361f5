// Stand-in for Google Maps' MapView (play-services-maps): a View holding one stand-in GoogleMap, handed out
// by getMapAsync once onCreate has run; it draws a plain background with the map's overlays, lines and markers.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private static final String CAMERA_KEY = "com.google.android.gms.maps.MapView.camera";
    private final GoogleMap map = new GoogleMap(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean created;
    final Rect infoWindowArea = new Rect();

    public MapView(Context context) { super(context); setWillNotDraw(false); }
    public MapView(Context context, AttributeSet attrs) { super(context, attrs); setWillNotDraw(false); }
    public MapView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); setWillNotDraw(false); }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (created) handler.post(() -> callback.onMapReady(map));
        else waiting.add(callback);
    }

    public void onCreate(Bundle savedInstanceState) {
        double[] camera = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(CAMERA_KEY);
        if (camera != null) map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(camera[0], camera[1]), (float) camera[2]));
        created = true;
        for (OnMapReadyCallback callback : waiting) getMapAsync(callback);
        waiting.clear();
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCameraPosition();
        // Only target and zoom are kept, so tilt and bearing go back to their defaults on restore;
        // the SDK's MapView restores the whole camera.
        outState.putDoubleArray(CAMERA_KEY, new double[] {camera.target.latitude, camera.target.longitude, camera.zoom});
    }

    // The stand-in holds no tiles, location or GL surface, so these lifecycle steps have nothing to start or free.
    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onLowMemory() {}

    public void onDestroy() {
        created = false;
        waiting.clear();
        handler.removeCallbacksAndMessages(null);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Only a lifted finger counts, as a tap; there are no pan, zoom or marker-drag gestures as
        // in the SDK.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            map.click(Math.round(event.getX()), Math.round(event.getY()));
            performClick();
        }
        return true;
    }

    @Override protected void onDraw(Canvas canvas) {
        int type = map.getMapType();
        canvas.drawColor(type == GoogleMap.MAP_TYPE_NONE ? 0 : type == GoogleMap.MAP_TYPE_SATELLITE || type == GoogleMap.MAP_TYPE_HYBRID ? 0xff3b4a36 : 0xffefe9dc);
        Projection projection = map.getProjection();
        for (GroundOverlay overlay : new ArrayList<>(map.overlaysToDraw())) {
            Point sw = projection.toScreenLocation(overlay.getBounds().southwest), ne = projection.toScreenLocation(overlay.getBounds().northeast);
            canvas.drawBitmap(overlay.getImage().getBitmap(getContext()), null, new RectF(sw.x, ne.y, ne.x, sw.y), null);
        }
        List<Polyline> polylines = new ArrayList<>(map.polylinesToDraw());
        polylines.sort((a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline polyline : polylines) {
            if (!polyline.isVisible()) continue;
            Path path = new Path();
            for (LatLng point : polyline.getPoints()) {
                Point p = projection.toScreenLocation(point);
                if (path.isEmpty()) path.moveTo(p.x, p.y); else path.lineTo(p.x, p.y);
            }
            paint.setColor(polyline.getColor());
            paint.setStrokeWidth(polyline.getWidth());
            canvas.drawPath(path, paint);
        }
        List<Marker> markers = new ArrayList<>(map.markersToDraw());
        markers.sort((a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffd0342c);
        for (Marker marker : markers) {
            if (!marker.isVisible()) continue;
            Point p = projection.toScreenLocation(marker.getPosition());
            if (marker.getIcon() == null) {
                // A marker without an icon is drawn as a plain circle here, not as the SDK's
                // default pin.
                canvas.drawCircle(p.x, p.y, 8 * getResources().getDisplayMetrics().density, paint);
                continue;
            }
            Bitmap icon = marker.getIcon().getBitmap(getContext());
            canvas.save();
            canvas.rotate(marker.getRotation(), p.x, p.y);
            canvas.drawBitmap(icon, p.x - marker.getAnchorU() * icon.getWidth(), p.y - marker.getAnchorV() * icon.getHeight(), null);
            canvas.restore();
        }
        drawInfoWindow(canvas, projection);
    }

    private void drawInfoWindow(Canvas canvas, Projection projection) {
        View window = map.infoWindow();
        infoWindowArea.setEmpty();
        if (window == null) return;
        window.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        Point p = projection.toScreenLocation(map.infoWindowMarker().getPosition());
        infoWindowArea.set(p.x - window.getWidth() / 2, p.y - window.getHeight() - Math.round(40 * getResources().getDisplayMetrics().density), 0, 0);
        infoWindowArea.right = infoWindowArea.left + window.getWidth();
        infoWindowArea.bottom = infoWindowArea.top + window.getHeight();
        canvas.save();
        canvas.translate(infoWindowArea.left, infoWindowArea.top);
        window.draw(canvas);
        canvas.restore();
    }
}
