/*
 * Builds one car's ET-against-DA chart from the races that ListCarRaces hands over. onCreate turns
 * the JSON extra back into a MapWrapper and makes each race a PointF, with DA as x and the car's
 * quarter-mile ET as y. It passes the list to EtDaChart, whose setPoints triggers a redraw. onDraw
 * finds each axis's range over all points and maps every point into the middle 80% of the plot
 * area.
 */
package com.dalribex.dragbsl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Charts the bracket list of one car: its quarter-mile ET against the race's density altitude,
 * one point a race. The races come from ListCarRaces as "raceData" (a MapWrapper in JSON).
 */
public class BracketCharts extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_bracket_charts);

        Intent intent = getIntent();
        String carNumber = intent.getStringExtra("CARNUMBER");
        // Gson rebuilds the wrapper from the JSON that ListCarRaces put in the extra; only the
        // map's values are used, so its keys play no part here.
        ListCarRaces.MapWrapper wrap = new Gson().fromJson(intent.getStringExtra("raceData"), ListCarRaces.MapWrapper.class);

        // The car's ET is read from the lane its number ran in.
        ArrayList<PointF> points = new ArrayList<PointF>();
        for (SingleCarRace race : wrap.getMyMap().values()) {
            // Any race where the number is not the left entry takes the right lane's ET, so the
            // chart relies on the car having run in one of the two lanes.
            String et = race.carNumberLeft.equals(carNumber) ? race.feet1320Left : race.feet1320Right;
            try {
                // Both values may use a decimal comma, as in "11,512"; swapping it for a dot lets
                // Float.valueOf read 11.512.
                points.add(new PointF(Float.valueOf(race.densityAltitude.replace(",", ".")), Float.valueOf(et.replace(",", "."))));
            } catch (NumberFormatException e) {
                // a race without an ET or a DA has no place on the chart
            }
        }

        ((TextView) findViewById(R.id.charttitle)).setText("#" + carNumber + "  ET vs DA");
        ((EtDaChart) findViewById(R.id.chart)).setPoints(points);
    }

    /**
     * Draws the points with DA (ft) across and ET (s) up, each with its values, spread between the
     * smallest and largest of them.
     */
    public static class EtDaChart extends View {
        private static final float MARGIN = 50;
        /**
         * Package-visible so tests can read what was plotted; it starts empty, so a draw before
         * setPoints shows just the axes.
         */
        ArrayList<PointF> points = new ArrayList<PointF>();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public EtDaChart(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        void setPoints(ArrayList<PointF> points) {
            this.points = points;
            // invalidate schedules onDraw again so the new list is drawn.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth() - 2 * MARGIN;
            float height = getHeight() - 2 * MARGIN;
            float bottom = MARGIN + height;
            paint.setColor(Color.rgb(29, 33, 72));
            paint.setStrokeWidth(3);
            paint.setTextSize(18);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawLine(MARGIN, MARGIN, MARGIN, bottom, paint);
            canvas.drawLine(MARGIN, bottom, MARGIN + width, bottom, paint);
            canvas.drawText("ET (s)", 4, MARGIN - 20, paint);
            canvas.drawText("DA (ft)", MARGIN + width - 60, bottom + 30, paint);
            // With no points only the axes and labels are drawn; the min/max scan below needs at
            // least one point to start from.
            if (points.isEmpty()) {
                return;
            }

            float minDa = points.get(0).x, maxDa = minDa, minEt = points.get(0).y, maxEt = minEt;
            for (PointF point : points) {
                minDa = Math.min(minDa, point.x);
                maxDa = Math.max(maxDa, point.x);
                minEt = Math.min(minEt, point.y);
                maxEt = Math.max(maxEt, point.y);
            }
            for (PointF point : points) {
                // Points fill 10% to 90% of each axis so none sits on an axis or the edge. With DA
                // 1245 and 1310, the 1310 point gets fraction 1 and lands at MARGIN + 0.9 × width.
                float x = MARGIN + width * (0.1f + 0.8f * fraction(point.x, minDa, maxDa));
                // Canvas y grows downward, so the fraction is measured up from bottom and the
                // largest ET is drawn highest.
                float y = bottom - height * (0.1f + 0.8f * fraction(point.y, minEt, maxEt));
                paint.setColor(Color.rgb(200, 30, 30));
                canvas.drawCircle(x, y, 8, paint);
                paint.setColor(Color.rgb(17, 17, 17));
                // Labels on the right half are right-aligned so their text runs leftward and stays
                // on screen.
                paint.setTextAlign(x > MARGIN + width / 2 ? Paint.Align.RIGHT : Paint.Align.LEFT);
                canvas.drawText(String.format("%.3f s  %.0f ft", point.y, point.x), x, y - 14, paint);
            }
        }

        private static float fraction(float value, float min, float max) {
            // When all points share a value on an axis the range is zero, and 0.5 puts them
            // mid-axis instead of dividing by zero.
            return max == min ? 0.5f : (value - min) / (max - min);
        }
    }
}
