/*
 * Draws one of five built-in icons, chosen by an id from 1 to 5, in one color. The constructor
 * fills four parallel arrays with each path and its stroke width, cap and join. draw walks those
 * arrays in order, reconfiguring one shared Paint before each path. Paths use 24-unit coordinates
 * that are scaled to the drawable's bounds.
 */
package appupdate.core;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class StrokeIconDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * paths, strokeWidths, caps and joins are read at the same index, so every switch case must
     * give them equal lengths.
     */
    public final Path[] paths;
    // A width of 0 means the path is filled instead of stroked
    public final float[] strokeWidths;
    public final Paint.Cap[] caps;
    public final Paint.Join[] joins;

    /**
     * Any id outside 1 to 5 throws IllegalArgumentException, so every constructed instance has all
     * four arrays set.
     */
    public StrokeIconDrawable(int id, int color) {
        paint.setColor(color);
        // All icons are drawn on a 24x24 grid
        switch (id) {
            // Two filled shapes, the second being the first turned 180 degrees about (12, 12): the
            // start point 5.495 maps to 24 - 5.495 = 18.505 on both axes.
            case 1:
                paths = new Path[2];
                Path refresh = new Path();
                refresh.moveTo(5.495f, 5.495f);
                refresh.cubicTo(7.778565f, 3.21155f, 11.09218f, 2.292597f, 14.225644f, 3.073762f);
                refresh.cubicTo(17.359106f, 3.854926f, 19.853569f, 6.221819f, 20.798f, 9.31f);
                refresh.lineTo(23.0f, 8.6f);
                refresh.lineTo(20.6f, 14.2f);
                refresh.lineTo(16.2f, 10.5f);
                refresh.lineTo(17.929f, 10.187f);
                refresh.cubicTo(17.29256f, 8.105787f, 15.611489f, 6.510662f, 13.49977f, 5.984217f);
                refresh.cubicTo(11.388051f, 5.457772f, 9.154924f, 6.077099f, 7.616f, 7.616f);
                refresh.lineTo(5.495f, 5.495f);
                refresh.close();
                paths[0] = refresh;

                Path backRefresh = new Path();
                backRefresh.moveTo(18.505f, 18.505f);
                backRefresh.cubicTo(16.221436f, 20.78845f, 12.90782f, 21.707403f, 9.774356f, 20.926237f);
                backRefresh.cubicTo(6.640893f, 20.145075f, 4.146431f, 17.778181f, 3.202f, 14.69f);
                backRefresh.lineTo(1.0f, 15.4f);
                backRefresh.lineTo(3.4f, 9.8f);
                backRefresh.lineTo(7.8f, 13.5f);
                backRefresh.lineTo(6.071f, 13.813f);
                backRefresh.cubicTo(6.70744f, 15.894213f, 8.388511f, 17.489338f, 10.50023f, 18.015783f);
                backRefresh.cubicTo(12.611949f, 18.542229f, 14.845076f, 17.922901f, 16.384f, 16.384f);
                backRefresh.lineTo(18.505f, 18.505f);
                backRefresh.close();
                paths[1] = backRefresh;
                strokeWidths = new float[] {0f, 0f};
                caps = new Paint.Cap[] {Paint.Cap.BUTT, Paint.Cap.BUTT};
                joins = new Paint.Join[] {Paint.Join.MITER, Paint.Join.MITER};
                break;
            // A line from x 4 to 20 plus a chevron tipped at (20, 12); moveTo starts the chevron
            // as a separate stroke.
            case 2:
                paths = new Path[1];
                Path arrow = new Path();
                arrow.moveTo(4f, 12f);
                arrow.lineTo(20f, 12f);
                arrow.moveTo(14f, 6f);
                arrow.lineTo(20f, 12f);
                arrow.lineTo(14f, 18f);
                paths[0] = arrow;
                strokeWidths = new float[] {2f};
                caps = new Paint.Cap[] {Paint.Cap.ROUND};
                joins = new Paint.Join[] {Paint.Join.ROUND};
                break;
            // A rounded square outline left open at the top-right, plus a corner bracket there and
            // a diagonal from (20, 4) to (11, 13).
            case 3:
                paths = new Path[1];
                Path open = new Path();
                open.moveTo(10f, 4f);
                open.lineTo(6f, 4f);
                open.cubicTo(4.895431f, 4f, 4f, 4.895431f, 4f, 6f);
                open.lineTo(4f, 18f);
                open.cubicTo(4f, 19.104568f, 4.895431f, 20f, 6f, 20f);
                open.lineTo(18f, 20f);
                open.cubicTo(19.104568f, 20f, 20f, 19.104568f, 20f, 18f);
                open.lineTo(20f, 14f);
                open.moveTo(14f, 4f);
                open.lineTo(20f, 4f);
                open.lineTo(20f, 10f);
                open.moveTo(20f, 4f);
                open.lineTo(11f, 13f);
                paths[0] = open;
                strokeWidths = new float[] {2f};
                caps = new Paint.Cap[] {Paint.Cap.ROUND};
                joins = new Paint.Join[] {Paint.Join.ROUND};
                break;
            // Mirror of case 2, with the chevron tip at (4, 12).
            case 4:
                paths = new Path[1];
                Path back = new Path();
                back.moveTo(20f, 12f);
                back.lineTo(4f, 12f);
                back.moveTo(10f, 6f);
                back.lineTo(4f, 12f);
                back.lineTo(10f, 18f);
                paths[0] = back;
                strokeWidths = new float[] {2f};
                caps = new Paint.Cap[] {Paint.Cap.ROUND};
                joins = new Paint.Join[] {Paint.Join.ROUND};
                break;
            // Two diagonals crossing at (12, 12); each subpath is a single segment, so the join
            // never comes into play.
            case 5:
                paths = new Path[1];
                Path close = new Path();
                close.moveTo(6f, 6f);
                close.lineTo(18f, 18f);
                close.moveTo(18f, 6f);
                close.lineTo(6f, 18f);
                paths[0] = close;
                strokeWidths = new float[] {2f};
                caps = new Paint.Cap[] {Paint.Cap.ROUND};
                joins = new Paint.Join[] {Paint.Join.MITER};
                break;
            default:
                throw new IllegalArgumentException(StringTable.get(30));
        }
    }

    /**
     * Maps the 24-unit grid onto the bounds: 48 by 48 bounds scale by 2, so a width-2 stroke draws
     * 4 pixels wide, while 48 by 24 bounds scale x by 2 and y by 1, stretching the icon.
     */
    @Override
    public void draw(Canvas canvas) {
        // Restoring to this count after the loop undoes the translate and scale for the caller.
        int save = canvas.save();
        Rect bounds = getBounds();
        canvas.translate(bounds.left, bounds.top);
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
        for (int i = 0; i < paths.length; i++) {
            // Every property that varies is set for each path, so no setting carries over from one
            // path to the next.
            paint.setStyle(strokeWidths[i] == 0f ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidths[i]);
            paint.setStrokeCap(caps[i]);
            paint.setStrokeJoin(joins[i]);
            canvas.drawPath(paths[i], paint);
        }
        canvas.restoreToCount(save);
    }

    @Override
    public void setAlpha(int alpha) {
        // Overrides the alpha that setColor took from the constructor's color; invalidateSelf then
        // requests a redraw.
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    /**
     * Always translucent, whatever the color or alpha.
     */
    @Override
    public int getOpacity() {
        return android.graphics.PixelFormat.TRANSLUCENT;
    }
}
