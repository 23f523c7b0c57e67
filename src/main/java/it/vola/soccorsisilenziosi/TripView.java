/*
 * Draws a route as a polyline with a dot at each end. Each point's index 1 is read as latitude and
 * index 2 as longitude. Points become flat offsets from the first point, and onDraw fits their
 * bounding box into the view with padding, centred and with one scale for both axes.
 */
package it.vola.soccorsisilenziosi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.json.JSONArray;

final class TripView extends View {
    private final double[] x, y; private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    TripView(Context context, JSONArray route) {
        // The first point's latitude is the reference for both the y origin and the longitude
        // scaling of every point.
        super(context); x = new double[route.length()]; y = new double[x.length]; double latitude = route.optJSONArray(0).optDouble(1);
        // Preserve latitude/longitude distance scale. Longitude itself is circular: 359° -> 1° is two degrees of motion east.
        for (int i = 0; i < x.length; i++) { JSONArray pt = route.optJSONArray(i); y[i] = pt.optDouble(1) - latitude;
            double deltaX = i == 0 ? 0 : Math.IEEEremainder(pt.optDouble(2) - route.optJSONArray(i - 1).optDouble(2), 360);
            // x accumulates step-by-step deltas, so crossing the 180° line does not jump; at
            // latitude 60 one longitude degree counts as 0.5.
            x[i] = (i == 0 ? 0 : x[i - 1]) + deltaX * Math.cos(Math.toRadians(latitude));
        } setContentDescription(FamilyText.t(context, "route"));
    }
    protected void onDraw(Canvas canvas) { super.onDraw(canvas); canvas.drawColor(0xFFEEF4FB);
        double minX=x[0], maxX=x[0], minY=y[0], maxY=y[0]; for (int i=1;i<x.length;i++){minX=Math.min(minX,x[i]);maxX=Math.max(maxX,x[i]);minY=Math.min(minY,y[i]);maxY=Math.max(maxY,y[i]);}
        // The 1e-6 floor avoids division by zero for a single point or a straight north-south or
        // east-west line. Taking the smaller ratio keeps the aspect ratio.
        float pad=12*getResources().getDisplayMetrics().density; double scale=Math.min((getWidth()-2*pad)/Math.max(1e-6,maxX-minX),(getHeight()-2*pad)/Math.max(1e-6,maxY-minY));
        pen.setStrokeWidth(4); pen.setColor(0xFF194EA3); float lastx=0,lasty=0;
        // The box centre maps to the view centre, and y is subtracted because screen y grows
        // downward.
        for(int i=0;i<x.length;i++){float cx=(float)(getWidth()/2.0+(x[i]-(minX+maxX)/2.0)*scale); float cy=(float)(getHeight()/2.0-(y[i]-(minY+maxY)/2.0)*scale); if(i>0)canvas.drawLine(lastx,lasty,cx,cy,pen); if(i==0||i==x.length-1)canvas.drawCircle(cx,cy,7,pen); lastx=cx; lasty=cy;}
    }
}
