/*
 * A JSlider drawn with two images loaded by its UI class MyUI. The constructors set the range and
 * value and then install MyUI. MyUI stretches the track image over the content area and draws the
 * thumb image at a fixed 35 by 20 pixels. It draws white tick marks below the track and no focus
 * outline.
 */
package AlmeRix;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

import javax.imageio.ImageIO;
import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

public class VolumeSlider extends JSlider
{

    public VolumeSlider(int orientation, int low, int high, int volume)
    {
        this.orientation = orientation;

        setMinimum(low);
        setMaximum(high);
        setValue(volume);

        // The UI is installed after the range and value are set.
        setUI(new MyUI(this));

    }
    
    

    public VolumeSlider()
    {
        setUI(new MyUI(this));

    }

    class MyUI extends BasicSliderUI
    {

        Image thumbImage, trackImage;

        public MyUI(JSlider b)
        {
            super(b);

            try
            {
                // getClass() is MyUI here, so both paths resolve relative to the AlmeRix package.
                thumbImage = ImageIO.read(getClass().getResource("images/volsliderthumb.png"));
                trackImage = ImageIO.read(getClass().getResource("images/volslidertrack.png"));
            }
            catch (Exception e)
            {

                // A missing or unreadable image is only printed, and its field stays null.
                e.printStackTrace();
            }

        }

        @Override
        public void paintFocus(Graphics g)
        {
            // no focus indicator
        }

        @Override
        public void paintTicks(Graphics g)
        {
            int min = 0;
            // Marks are spaced by track pixels, not by slider values. For a track 23 px wide, long
            // 15 px marks fall at offsets 0, 10, 20 and the last pixel, 23. Shorter marks start 5
            // px lower, at 5 and 15.
            for (int i = min; i <= trackRect.getWidth(); i++)
            {
                if (i % 10 == 0 || i == trackRect.getWidth())
                {
                    g.setColor(Color.white);
                    g.drawLine((int) (trackRect.getX() + i), (int) (trackRect.getY() + trackRect.getHeight()), (int) (trackRect.getX() + i), (int) (trackRect.getY() + trackRect.getHeight() + 15));

                }
                else if (i % 5 == 0 || i == trackRect.getWidth())
                {
                    g.setColor(Color.white);
                    g.drawLine((int) (trackRect.getX() + i), (int) (trackRect.getY() + trackRect.getHeight()) + 5, (int) (trackRect.getX() + i), (int) (trackRect.getY() + trackRect.getHeight() + 15));
                }
            }

        }

        @Override
        public void paintThumb(Graphics g)
        {

            // The thumb is reset to 35 by 20 on every paint, and its image is drawn 2 px lower
            // than thumbRect.
            thumbRect.setSize(35, 20);

            g.drawImage(thumbImage, (int) thumbRect.getX(), (int) thumbRect.getY() + 2, (int) thumbRect.getWidth(), (int) thumbRect.getHeight(), null);

        }

        @Override
        public void paintTrack(Graphics g)
        {
            // The image is moved 2 px down and made 2 px shorter, so its bottom edge stays on
            // contentRect's bottom.
            g.drawImage(trackImage, (int) contentRect.getX(), (int) contentRect.getY() + 2, (int) contentRect.getWidth(), (int) contentRect.getHeight() - 2, null);
        }

    }
}
