/*
 * Renders planar YUV 4:2:0 frames on a GLSurfaceView by uploading the Y, U and V planes as three
 * luminance textures and converting them to RGB in a fragment shader drawn over one full-screen
 * quad. Callers hand over the plane arrays once via setDataPoint, set the frame size with
 * setVideoDimension, then copy each frame in with update; onDrawFrame draws nothing until the
 * arrays and a size are present. The display rectangle (displayW x displayH at playPosX, playPosY)
 * is the GL viewport and grows past the surface when zoomed. changeDisplayWH rescales it between
 * the fit and max bounds, changeOffset pans it, and changeMaxOrMin animates the zoom through an
 * OverScroller that is stepped on each drawn frame.
 */
package com.peltanix.ui.view;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.widget.OverScroller;

import com.nordavik.Library.util.L;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLFrameRenderer2 implements GLSurfaceView.Renderer {

    private GLSurfaceView surfaceView;

    private OverScroller scroller;

    /**
     * Interleaved quad: each vertex is x, y, z followed by s, t, so five floats or 20 bytes per
     * vertex; t is 0 at the top edge, so the first row of each plane appears at the top of the
     * screen.
     */
    private static final float[] vertices = { -1f, 1f, 0f, 0f, 0f, -1f, -1f, 0f, 0f, 1f,
            1f, -1f, 0f, 1f, 1f, 1f, 1f, 0f, 1f, 0f};

    /**
     * Two triangles, (0,1,2) and (0,2,3), together cover the quad.
     */
    private static final short[] indices = {0, 1, 2, 0, 2, 3};

    /**
     * The GLES20 client-array calls need direct buffers in native byte order, which is why both
     * buffers are allocated this way and rewound after filling.
     */
    private FloatBuffer vertexBuffer;

    private ShortBuffer indexBuffer;

    private ByteBuffer yBuffer = null;
    private ByteBuffer uBuffer = null;
    private ByteBuffer vBuffer = null;


    private int[] videoSize=new int[2];

    private final static String TAG="GLFrameRenderer2";

    /*根据视频大小读取的的byte[]，原始数据*/
    private byte[] yData;
    private byte[] uData;
    private byte[] vData;

    //显示/拉伸/容错坐标
    private int targetW;
    private int targetH;
    /**
     * fitW and fitH hold the unzoomed size computed on a surface change and act as the lower zoom
     * bound; maxW and maxH, twice the surface size, are the upper bound.
     */
    private int fitW;
    private int fitH;
    private int maxW;
    private int maxH;
    private int scrollState=66;

    /**
     * Current viewport in surface pixels; when zoomed the size exceeds the surface and the origin
     * goes negative so the image is panned.
     */
    private int displayW;
    private int displayH;
    private int playPosX;
    private int playPosY;
    /**
     * These hold the surface size last passed to onSurfaceChanged, not the frame size, which lives
     * in videoSize.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Starts true so the first frame with a known size rebuilds the layout on the GL thread.
     */
    private boolean needsRefresh = true;

    private int program;

    private int[] yTexture;
    private int[] uTexture;
    private int[] vTexture;
    private int positionLoc;
    private int texCoordLoc;
    private int samplerYLoc;
    private int samplerULoc;
    private int samplerVLoc;

    private IntBuffer framebuffer;
    private IntBuffer renderbuffer;
    private IntBuffer renderbufferWidth;
    private IntBuffer renderbufferHeight;


    /**
     * Samples the red channel of each luminance texture, shifts U and V down by 0.5 so they center
     * on zero, and multiplies by a column-major 3x3 matrix to get RGB with full alpha.
     */
    String fragmentShaderSource = "varying lowp vec2 tc;\n"
            + "uniform sampler2D SamplerY;\n"
            + "uniform sampler2D SamplerU;\n"
            + "uniform sampler2D SamplerV;\n"
            + "void main(void)\n"
            + "{\n"
            + "mediump vec3 yuv;\n"
            + "lowp vec3 rgb;\n" +
            "yuv.x = texture2D(SamplerY, tc).r;\n" +
            "yuv.y = texture2D(SamplerU, tc).r - 0.5;\n" +
            "yuv.z = texture2D(SamplerV, tc).r - 0.5;\n" +
            "rgb = mat3( 1,   1,   1,\n" +
            "0,       -0.39465,  2.03211,\n" +
            "1.13983,   -0.58060,  0) * yuv;\n" +
            "gl_FragColor = vec4(rgb, 1);\n" + "}\n";

    String vertexShaderSource = "attribute vec4 vPosition;\n"
            + "attribute vec2 a_texCoord;\n"
            + "varying vec2 tc;\n"
            + "void main()\n"
            + "{\n"
            + "gl_Position = vPosition;\n"
            + "tc = a_texCoord;\n"
            + "}\n";

    /**
     * Vertical offset of the unzoomed, letterboxed image in portrait; changeDisplayWH clamps
     * playPosY relative to it so zooming keeps the letterbox position.
     */
    private int basePosY = 0;
    /**
     * Raised by setVideoDimension when the frame size differs from the last one and cleared by
     * onDrawFrame after it rebuilds the layout; lastVideoW and lastVideoH remember that size.
     */
    private boolean sizeChanged = false;
    private int lastVideoW = 0;
    private int lastVideoH = 0;

    public GLFrameRenderer2(GLSurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        scroller = new OverScroller(surfaceView.getContext().getApplicationContext());

        vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertices).position(0);

        indexBuffer = ByteBuffer.allocateDirect(indices.length * 2)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        indexBuffer.put(indices).position(0);
    }

    /**
     * Luma becomes 0 and both chroma planes -128, which reads as unsigned 128 and lands near zero
     * after the shader's 0.5 shift, so a blank frame renders black.
     */
    private void clearData() {
        Arrays.fill(yData, 0, yData.length, (byte) 0);
        Arrays.fill(uData, 0, uData.length, (byte) -128);
        Arrays.fill(vData, 0, vData.length, (byte) -128);
    }

    /**
     * Zooms about a screen point: stores the point's fractional position in the old rectangle,
     * resizes through the two-argument overload, then pans so that fraction returns to the same
     * spot. Example: origin 0, width 1000, x 250 gives lx 0.25; if the resize moves the origin to
     * -250 with width 2000, the point maps to 500 - 250 = 250, so offx is 0. It returns true even
     * when the resize was rejected.
     */
    public boolean changeDisplayWH(int x, int y, int newWidth, int newHeight) {
        int oldPosX = playPosX;
        int oldPosY = playPosY;
        int oldW = displayW;
        int oldH = displayH;
        float lx = 1f * (x - oldPosX) /(oldW);
        float ly = 1f * (y - oldPosY) /(oldH);
        changeDisplayWH(newWidth, newHeight);
        int realx = (int)(lx * oldW);
        int realy = (int)(ly * oldH);
        int offx = - (realx + oldPosX - ((int)(lx * displayW) + playPosX));
        int offy = - (realy + oldPosY - ((int)(ly * displayH) + playPosY));

        changeOffset(offx, offy);
        return true;
    }

    /**
     * Starts a 1000 ms size animation toward maxW x maxH when the display is below max on both
     * axes, otherwise back toward fitW x fitH. newW and newH become the anchor point that
     * updateScroll passes to changeDisplayWH on each frame, and the animation only advances while
     * frames are being drawn.
     */
    public void changeMaxOrMin(int newW, int newH) {
        targetW = newW;
        targetH = newH;
        if (displayH < maxH && displayW < maxW) {
            scroller.startScroll(displayW, displayH, maxW - displayW, maxH - displayH, 1000);
        } else {
            scroller.startScroll(displayW, displayH, fitW - displayW, fitH - displayH, 1000);
        }
    }

    /**
     * The origin moves by the negative offset, per axis, only when the result stays between the
     * negated excess size and 0, so the rectangle keeps covering the surface; an axis whose move
     * would leave that range stays put. It returns at once when the display exceeds the surface on
     * neither axis.
     */
    public void changeOffset(int offx, int offy) {
        int diffx = displayW - videoWidth;
        int diffy = displayH - videoHeight;

        if (diffx <= 0 && diffy <= 0)
            return;
        if (playPosX - offx <= 0 && playPosX - offx >= -diffx) {
            playPosX -= offx;
        }
        if (playPosY - offy <= 0 && playPosY - offy >= -diffy) {
            playPosY -= offy;
        }
        Log.i(TAG, "偏移后的绘制起点:("+playPosX+","+playPosY+")");

    }

    public int getDisplayH() {
        return displayH;
    }

    public int getDisplayW() {
        return displayW;
    }

    /**
     * True whenever the viewport differs from the surface size, as while zoomed or when portrait
     * letterboxing shortens the height.
     */
    public boolean isScaleDisplayer(){
        if(displayW!=videoWidth || displayH!=videoHeight){
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the unzoomed layout from the view's current size: landscape fills the surface,
     * while portrait keeps full width and derives the height from the frame's aspect ratio. It
     * issues glViewport, so it needs the GL context current on the calling thread, and in portrait
     * a zero frame width makes the division throw.
     */
    public void onConfigChange(int orientation) {
        if(surfaceView==null)
            return;

        int surface_width  = surfaceView.getWidth();
        int surface_height = surfaceView.getHeight();
        L.i(TAG,"onConfigChange->surface_width:"+surface_width+" surface_height:"+surface_height);
        if(surface_width>surface_height){
            displayW=surface_width;
            displayH=surface_height;
            playPosX=(displayW-displayW)/2;
            playPosY=0;
            maxW=2*surface_width;
            maxH=2*surface_height;
        }else{
            displayW=surface_width;
            displayH=videoSize[1]*surface_width/videoSize[0];
            playPosX=0;
            playPosY=(videoHeight-displayH)/2;
            basePosY = playPosY;
            maxH=2*surface_height;
            maxW=2*surface_width;
        }
        fitH = displayH;
        fitW = displayW;
        L.i(TAG,"onConfigChange->play_pos_x:"+playPosX+" play y:"+playPosY+" dispw :"+displayW+"disph:"+displayH);
        GLES20.glViewport(playPosX, playPosY, displayW, displayH);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Nothing is drawn until setDataPoint has supplied the plane arrays.
        if(yData==null)
            return;

        if (yBuffer != null && yBuffer.hasArray()) {
            yBuffer.clear();
            uBuffer.clear();
            vBuffer.clear();
        }
        // The layout is rebuilt here, on the GL thread, from the last surface size; with no frame
        // size yet the frame is skipped and both flags stay set so a later frame retries.
        if(needsRefresh || sizeChanged){
            if(videoSize[0]==0) {
                return;
            }
            onSurfaceChanged(gl,videoWidth,videoHeight);
            needsRefresh=false;
            sizeChanged=false;
        }
        // Applies any running zoom animation and sets the viewport before anything is drawn.
        updateScroll(gl);
        // The Y plane is width*height bytes and each chroma plane a quarter of that, e.g. 640x480
        // needs 307200 and 76800 bytes, so the stored arrays must be at least this long.
        yBuffer = ByteBuffer.wrap(yData, 0, videoSize[0] * videoSize[1]);
        uBuffer = ByteBuffer.wrap(uData, 0, videoSize[0] * videoSize[1] / 4);
        vBuffer = ByteBuffer.wrap(vData, 0, videoSize[0] * videoSize[1] / 4);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT|GLES20.GL_DEPTH_BUFFER_BIT);

        GLES20.glUseProgram(program);

        // With a 20-byte stride, position reads from float 0 and texture coordinates from float 3
        // of each vertex.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLoc, 3, GLES20.GL_FLOAT, false, 20,
                vertexBuffer);
        vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 20,
                vertexBuffer);

        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glEnableVertexAttribArray(texCoordLoc);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yTexture[0]);
        // Each plane is re-uploaded every frame as a one-channel texture with linear filtering and
        // edge clamping, bound to units 0, 1 and 2 to match the sampler uniforms.
        int format=GLES20.GL_LUMINANCE;
        GLES20.glTexImage2D(GL10.GL_TEXTURE_2D, 0, format, videoSize[0],
                videoSize[1], 0, format, GL10.GL_UNSIGNED_BYTE, yBuffer);
        GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
                GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
                GL10.GL_CLAMP_TO_EDGE);
        GLES20.glUniform1i(samplerYLoc, 0);

        // Chroma planes are half width and half height; integer division rounds odd frame sizes
        // down.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uTexture[0]);
        GLES20.glTexImage2D(GL10.GL_TEXTURE_2D, 0, format,
                videoSize[0] / 2, videoSize[1] / 2, 0, format,
                GL10.GL_UNSIGNED_BYTE, uBuffer);
        GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
                GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
                GL10.GL_CLAMP_TO_EDGE);
        GLES20.glUniform1i(samplerULoc, 1);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, vTexture[0]);
        GLES20.glTexImage2D(GL10.GL_TEXTURE_2D, 0, format,
                videoSize[0] / 2, videoSize[1] / 2, 0, format,
                GL10.GL_UNSIGNED_BYTE, vBuffer);
        GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
                GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
                GL10.GL_CLAMP_TO_EDGE);
        GLES20.glUniform1i(samplerVLoc, 2);


        // Six indices draw both triangles, and the program is unbound afterwards.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT,
                indexBuffer);
        GLES20.glUseProgram(0);
    }

    /**
     * Lays out the unzoomed image for a width x height surface: portrait keeps full width,
     * letterboxes vertically and stores the centering offset in basePosY, while landscape fills
     * the surface. Example: a 1080x1920 surface with 640x480 video gives displayH 810 and playPosY
     * 555. Before any frame size is known it only sets a full-surface viewport.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        L.i(TAG,"SurfaceViewChanged宽高->surface_width:"+width+" surface_height:"+height);
        GLES20.glActiveTexture(GLES20.GL_ACTIVE_TEXTURE);
        try {
            videoWidth=width;
            videoHeight=height;
            if (videoSize[0] == 0) {
                GLES20.glViewport(0, 0, width, height);
                return;
            }
                    int  widthOrigin  = videoSize[0];
                    int heightOrigin= videoSize[1];
            if(width<height){
                displayW=width;
                displayH=videoSize[1]*width/videoSize[0];
                playPosX=0;
                playPosY=(height-displayH)/2;
                basePosY = playPosY;
                maxW = 2 * width;
                maxH = 2 * height;
            }else{
                displayW=width;
                displayH=height;
                playPosX=0;
                playPosY=0;
                basePosY = 0;
                maxH=2*height;
                maxW=2*width;
            }
            fitH = displayH;
            fitW = displayW;
            L.i(TAG, "play_pos_x:" + playPosX + " play_pos_y:" + playPosY
                    + " display_w:" + displayW + "display_h:" + displayH);
            GLES20.glViewport(playPosX, playPosY, displayW, displayH);
        } catch (Exception ex) {
            Log.e(TAG,"SurfaceViewChanged宽高出现异常!");
        }
    }
    /**
     * Runs once per GL context: creates a framebuffer with a fixed-size depth renderbuffer
     * attached, compiles the YUV program, looks up its attribute and uniform locations, and
     * reserves one texture name per plane. The framebuffer is unbound again, so drawing goes to
     * the default surface.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        framebuffer = IntBuffer.allocate(1);
        renderbuffer = IntBuffer.allocate(1);
        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
        //生成帧缓冲对象
        GLES20.glGenFramebuffers(1, framebuffer);
        // 生成渲染缓冲对象
        GLES20.glGenRenderbuffers(1, renderbuffer);
        GLES20.glActiveTexture(GLES20.GL_ACTIVE_TEXTURE);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer.get(0));
        GLES20.glClear(GLES20.GL_NONE);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbuffer.get(0));
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER,
                GLES20.GL_DEPTH_COMPONENT16, 1280, 720);
        renderbufferWidth = IntBuffer.allocate(1);
        renderbufferHeight = IntBuffer.allocate(1);

        GLES20.glGetRenderbufferParameteriv(GLES20.GL_RENDERBUFFER,
                GLES20.GL_RENDERBUFFER_WIDTH, renderbufferWidth);
        GLES20.glGetRenderbufferParameteriv(GLES20.GL_RENDERBUFFER,
                GLES20.GL_RENDERBUFFER_HEIGHT, renderbufferHeight);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER,
                GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER,
                renderbuffer.get(0));
        // An incomplete framebuffer is only printed, and setup continues.
        if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            System.out.println("gl frame buffer status != frame buffer complete");
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_NONE);
        GLES20.glClear(GLES20.GL_NONE);
        // createProgram returns 0 when compiling or linking fails, and the location lookups below
        // then run against program 0.
        program = createProgram(vertexShaderSource, fragmentShaderSource);
        positionLoc = GLES20.glGetAttribLocation(program, "vPosition");
        texCoordLoc = GLES20.glGetAttribLocation(program, "a_texCoord");
        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
        samplerYLoc = GLES20.glGetUniformLocation(program, "SamplerY");
        yTexture = new int[1];
        GLES20.glGenTextures(1, yTexture, 0);
        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
        samplerULoc = GLES20.glGetUniformLocation(program, "SamplerU");
        uTexture = new int[1];
        GLES20.glGenTextures(1, uTexture, 0);
        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
        samplerVLoc = GLES20.glGetUniformLocation(program, "SamplerV");
        vTexture = new int[1];
        GLES20.glGenTextures(1, vTexture, 0);
        GLES20.glClearColor(0.957f, 0.937f, 0.921f, 0F);
    }

    /**
     * Keeps references to the caller's arrays as plane storage and blanks them to black; update
     * later copies into these same arrays, so they must fit the largest frame.
     */
    public void setDataPoint(byte[] yoriginal, byte[] uoriginal,
                             byte[] voriginal) {
        this.yData = yoriginal;
        this.uData = uoriginal;
        this.vData = voriginal;
        clearData();
    }


    /**
     * sizeChanged is set only when the size differs from the previous call, so repeating a size
     * does not rebuild the layout.
     */
    public void setVideoDimension(int width, int height) {
        this.videoSize[0] = width;
        this.videoSize[1] = height;
        if(lastVideoH!=height || lastVideoW != width) {
            sizeChanged = true;
            lastVideoW = width;
            lastVideoH = height;
        }
    }

    /**
     * Copies the first a, b and c bytes of each incoming plane into the stored arrays, skipping
     * any plane where either the source or the stored array is null.
     */
    public void update(byte[] yoriginal, int a, byte[] uoriginal, int b,
                       byte[] voriginal, int c) {
        if(yoriginal!=null&&yData!=null){
            System.arraycopy(yoriginal, 0, this.yData, 0, a);
        }
        if(uoriginal!=null&&uData!=null){
            System.arraycopy(uoriginal, 0, this.uData, 0, b);
        }
        if(voriginal!=null&&vData!=null){
            System.arraycopy(voriginal, 0, this.vData, 0, c);
        }
    }

    /**
     * While the OverScroller runs, its current x and y serve as the animated width and height,
     * applied about the targetW, targetH anchor, and another render is requested so the animation
     * keeps going.
     */
    private void updateScroll(GL10 gl) {
        if(scroller.computeScrollOffset()) {
            changeDisplayWH(targetW, targetH, scroller.getCurrX(), scroller.getCurrY());
            scrollState = 33;
            surfaceView.requestRender();
        } else if(scrollState != 66) {
            scrollState = 66;
        }
        gl.glViewport(playPosX, playPosY, displayW, displayH);
    }

    /**
     * Returns 0 when the shader cannot be created or fails to compile, deleting the failed shader
     * first.
     */
    private static int loadShader(int type, String shaderCode) {
        int shader = GLES20.glCreateShader(type);
        if (shader != 0) {
            GLES20.glShaderSource(shader, shaderCode);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

   /**
    * Accepts a size only between fit and max on both axes; otherwise returns false and changes
    * nothing. The origin shifts so the rectangle resizes about its center, then is clamped: x at
    * most 0 and no further left than keeps the right edge at the surface width, and y likewise
    * against basePosY. Example: width 1000 at origin 0 growing to 1400 gives x = -200.
    */
   public boolean changeDisplayWH(int newWidth, int newHeight) {
        if (newWidth >= fitW && newHeight >= fitH && newWidth <= maxW && newHeight <= maxH) {
            int x = (displayW - newWidth) / 2 + playPosX;
            int y = (displayH - newHeight) / 2 + playPosY;
            if (x > 0) {
                playPosX = 0;
            } else {
                playPosX = x;
                if (videoWidth - x - newWidth > 0) {
                    playPosX = videoWidth - newWidth;
                }
            }
            if (y > basePosY) {
                playPosY = basePosY;
            } else {
                playPosY = y;
                if (videoHeight - y - newHeight > basePosY) {
                    playPosY = videoHeight - newHeight - basePosY;
                }
            }
            displayH = newHeight;
            displayW = newWidth;
            return true;
        }
        return false;
    }

    /**
     * Links the two compiled shaders and returns 0 if either fails or linking fails; after a good
     * link the shaders are flagged for deletion, which GL defers while they stay attached to the
     * program.
     */
    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        if (program != 0) {

            GLES20.glAttachShader(program, vertexShader);

            GLES20.glAttachShader(program, fragmentShader);

            GLES20.glLinkProgram(program);

            int[] linkStatus = new int[1];

            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] == 0) {

                GLES20.glDeleteProgram(program);
                return 0;
            }
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
        }
        return program;
    }


}
