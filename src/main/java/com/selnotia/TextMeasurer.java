/*
 * Measures text for layout using AWT FontMetrics. The constructor fixes the screen resolution once
 * if none was set. layoutText then picks metrics, either from a supplied FontInfo or from a shared
 * font cache keyed by name, size, bold and italic, and stores ascent, descent and line height.
 * charWidth and charsWidth use whatever metrics the last layoutText call chose, so layoutText must
 * run first.
 */
package com.selnotia;

import com.selnotia.draw.GraphicsContext;
import com.selnotia.draw.LayoutUtil;
import com.selnotia.draw.Resolution;
import com.selnotia.draw.TextBase;

import java.awt.FontMetrics;
import java.awt.Frame;


/**
 * Common text object.
 * 测量文本所用的字体度量
 *
 */
public class TextMeasurer extends TextBase
{
    /**
     * Null until the first layoutText call.
     */
    private transient FontMetrics metrics;
    transient GraphicsContext lastGraphics;// 上次使用的上下文
    transient int lastSize;// 上次使用的字号
    transient FontCache fontCache;//字体缓存
    /**
     * Starts true and is not changed in this class.
     */
    transient boolean fontReady = true;

    public TextMeasurer(AbstractSwingView context)
    {
        super(context.getRenderContext());
        fontCache = FontCache.getInstance(context.getRenderContext().getFontFamily());//获取字体缓存对象
        // 制定分辨率
        Resolution resolution = Resolution.of(context.getRenderContext());
        if (!resolution.isCustomized()) // 如果还没设置分辨率
        {
            Frame dummyFrame = null;
            // 借助临时窗口取得屏幕分辨率
            try
            {

                // addNotify gives the temporary frame a native peer before its DPI is read.
                dummyFrame = new Frame();
                dummyFrame.addNotify();
                int dpi = FontInfo.getScreenDpi(dummyFrame);
                dummyFrame.dispose();
                // Clearing the reference after dispose keeps the finally block from disposing
                // twice; that block only disposes when an exception came before this line.
                dummyFrame = null;
                resolution.setDpi(dpi, dpi);
            }
            finally
            {
                if (dummyFrame != null)
                {
                    dummyFrame.dispose();
                }
            }
        }
    }


    /**
     * 按给定的上下文和字体信息取得文本的字体度量
     *
     * @param g      画布上下文
     * @param info   字体信息
     * @param begin  文本的开始位置
     * @param length 文本的长度
     */
    @Override
    public void layoutText(GraphicsContext g, LayoutUtil info, int begin, int length)
    {
        this.graphics = g;
        this.begin = begin;
        this.length = length;
        clearLayout();
        FontInfo fontInfo = (FontInfo) info;
        int fSize = LayoutUtil.getFontSize(g.text, length, begin);//获取字体大小
        if (fontInfo != null && fontInfo.getFont() != null)
        {
            fontInfo.applyTo(g, begin, length);
            metrics = fontInfo.getMetrics();
            // Clearing lastGraphics forces the cache branch to fetch fresh metrics next time,
            // since metrics now hold the FontInfo's values.
            lastGraphics = null;
            ascent = metrics.getMaxAscent();
            descent = metrics.getMaxDescent();
            // No leading is added on this path, unlike the cache branch below.
            lineHeight = ascent + descent;
        }
        else
        {
            // Example: two calls with the same context at size 10 fetch once; a third call at size
            // 12 fetches again.
            if (g != lastGraphics || lastSize != fSize)// 上下文或字号有变化时重新取字体度量
            {
                this.lastSize = fSize;
                lastGraphics = g;
                metrics = fontCache.getFont(g.getFontName(), fSize, g.isBold(), g.isItalic()).metrics;
            }
            ascent = metrics.getMaxAscent();
            descent = metrics.getMaxDescent();
            lineHeight = ascent + descent + metrics.getLeading();
        }
    }


    @Override
    public int charsWidth(char[] text, int begin, int length)
    {
        return metrics.charsWidth(text, begin, length);
    }

    @Override
    public int charWidth(char ch)
    {
        return metrics.charWidth(ch);
    }


    @Override
    public boolean isFontReady()
    {
        return fontReady;
    }
}
