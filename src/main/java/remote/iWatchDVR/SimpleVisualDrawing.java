/*
 * Draws rectangular frames in mColor straight into a render's pixel buffer. The buffer is
 * zero-filled, a frame is drawn around the whole visual and, when the visual has more than one
 * view, around each view as well, after which endDrawing hands the buffer back. Each frame edge is
 * 2 pixels thick.
 */
package remote.iWatchDVR;

import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

/**
 * <p>
 * Description:<br>
 * 在纯OpenGl画面中绘制普通界面元素。
 * </p>
 *
 */
public class SimpleVisualDrawing {
    public static final String TAG = "__SimpleVisualDrawing__";
    private int mColor = 0x0ffffffff;

    /**
     * 当前画面的绘制
     *
     * @param render
     *            绘制目标
     * @param visual
     *            当前画面
     * @return 是否已绘制
     */
    public boolean draw(NativeGLRender render, Visual visual) {
        boolean success = false;

        if (render == null || visual == null) {
            return success;
        }

        int[] stride = { 0 };

        // beginDrawing fills stride with the row length in bytes; at four bytes per pixel a
        // 2560-byte stride gives 640 pixels per row. A null buffer means nothing is drawn and
        // false is returned.
        ByteBuffer buffer = render.beginDrawing(visual.Width(), visual.Height(), stride);

        if (buffer != null) {
            // 填充为黑色
            Arrays.fill(buffer.array(), (byte) 0x00);
            ((Buffer) buffer).clear();

            // 每行像素数
            int strideValue = stride[0] / 4;
            View[] view = visual.Views();
            drawView(buffer, 0, 0, visual.Width(), visual.Height(), strideValue, mColor);
            if (view.length > 1) {
                for (int i = 0; i < view.length; i++) {
                    // View positions are absolute, so the visual's origin is subtracted to get
                    // buffer coordinates.
                    drawView(buffer, view[i].X() - visual.X(), view[i].Y() - visual.Y(), view[i].Width(),
                            view[i].Height(), strideValue, mColor);
                    ((Buffer) buffer).clear();
                }
            }

            render.endDrawing();
            success = true;
        }

        return success;
    }

    private void drawView(ByteBuffer buffer, int x, int y, int w, int h, int stride, int color) {
        // A 2-pixel margin on every side, drawn inward from the outer edge of the view.
        Rect margin = new Rect(2, 2, 2, 2);
        // top horizontal line
        for (int i = 0; i < margin.top; i++) {
            drawHorizontalLine(buffer, x, y + i, stride, w, color);
        }

        // bottom horizontal line
        for (int i = 0; i < margin.bottom; i++) {
            drawHorizontalLine(buffer, x, y + h - 1 - i, stride, w, color);
        }

        // left vertical line
        for (int i = 0; i < margin.left; i++) {
            drawVerticalLine(buffer, x + i, y, stride, h, color);
        }

        // right vertical line
        for (int i = 0; i < margin.right; i++) {
            drawVerticalLine(buffer, x + w - 1 - i, y, stride, h, color);
        }
    }

    private void drawHorizontalLine(ByteBuffer buffer, int x, int y, int stride, int width, int color) {
        // asIntBuffer starts at the byte buffer's position, which clear() reset to 0, so the pixel
        // index counts from the buffer start; x 10, y 3 and stride 640 give index 1930.
        int index = x + y * stride;
        IntBuffer _buffer = buffer.asIntBuffer();
        for (int i = 0; i < width; i++) {
            _buffer.put(index + i, color);
        }
    }

    private void drawVerticalLine(ByteBuffer buffer, int x, int y, int stride, int height, int color) {
        int index = x + y * stride;
        IntBuffer _buffer = buffer.asIntBuffer();
        for (int i = 0; i < height; i++) {
            _buffer.put(index, color);
            index += stride;
        }
    }

    /**
     * 绘制线框的颜色，AARRGGBB
     */
    public int getColor() {
        return mColor;
    }

    /**
     * 绘制线框的颜色，AARRGGBB
     */
    public void setColor(int color) {
        mColor = color;
    }

}
