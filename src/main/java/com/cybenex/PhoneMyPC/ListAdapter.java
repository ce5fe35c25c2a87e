/*
 * Supplies rows for an Android list view; each row has a name, an icon and an enabled flag, plus
 * an optional integer value attached to the row's view. Every constructor funnels into init and
 * fills in an all-true enables array when none is given. getView inflates a row layout or reuses
 * an existing one, then fills it through a ViewHolder stored as the view's tag. Icon bitmaps are
 * decoded once into a static array shared by every adapter, using the resources of whichever
 * Context arrives first.
 */
package com.cybenex.PhoneMyPC;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ListAdapter extends BaseAdapter
{
    /**
     * Indexes into the shared icon array. IMAGE and LIVE decode the same drawable, and so do LIST
     * and SNAPSHOT.
     */
    public static final int ICON_COMPUTER = 0;
    public static final int ICON_REMOTE = 1;
    public static final int ICON_IMAGE = 2;
    public static final int ICON_CURSOR = 3;
    public static final int ICON_LIST = 4;
    public static final int ICON_SNAPSHOT = 5;
    public static final int ICON_LIVE = 6;
    public static final int ICON_ACTIONS = 7;
    public static final int ICON_WINDOWS = 8;
    public static final int ICON_WEBCAM = 9;
    
    /**
     * Size of the icon array. Any new ICON_ constant must stay below this value and needs its own
     * decode line in init.
     */
    public static final int ICON_COUNT = ICON_WEBCAM + 1;
    
    /**
     * Per-row icon indexes, one per name. When set, they take precedence over _iconID.
     */
    private int[] _iconIds;
    private boolean _small = false;
    /**
     * One icon index applied to every row, or -1 when none was given.
     */
    private int _iconID = -1;

    private LayoutInflater _inflater;
    private String[] _names;
    /**
     * Must hold at least as many entries as _names. _values may be null, in which case every row
     * keeps the holder's default value of -1.
     */
    private boolean[] _enables;
    private int[] _values;
    /**
     * Static, so the bitmaps outlive individual adapters and are filled in only while the array is
     * still null.
     */
    private static Bitmap[] _icons = null;

    public ListAdapter(Context context, String[] names, int[] values, int iconID)
    {
        _iconID = iconID;
        boolean[] enables = new boolean[names.length];
        for (int i = 0; i < names.length; i++) enables[i] = true;
        init(context, names, values, null, enables);
    }

    public ListAdapter(Context context, String[] names, int[] values, boolean small, int iconID)
    {
        _small = small;
        _iconID = iconID;
        boolean[] enables = new boolean[names.length];
        for (int i = 0; i < names.length; i++) enables[i] = true;
        init(context, names, values, null, enables);
    }


    /**
     * Uses the enables array exactly as passed. No icon index is set, so enabled rows show the
     * computer icon and disabled rows show none.
     */
    public ListAdapter(Context context, String[] names, int[] values, boolean[] enables)
    {
        init(context, names, values, null, enables);
    }


    public ListAdapter(Context context, String[] names, int[] values, boolean small)
    {
        _small = small;
        boolean[] enables = new boolean[names.length];
        for (int i = 0; i < names.length; i++) enables[i] = true;
        init(context, names, values, null, enables);
    }
    
    public ListAdapter(Context context, String[] names, int[] values)
    {
        boolean[] enables = new boolean[names.length];
        for (int i = 0; i < names.length; i++) enables[i] = true;
        init(context, names, values, null, enables);
    }
    
    public ListAdapter(Context context, String[] names, int[] values, int[] iconIds)
    {
        boolean[] enables = new boolean[names.length];
        for (int i = 0; i < names.length; i++) enables[i] = true;
        init(context, names, values, iconIds, enables);
    }
    
    public ListAdapter(Context context, String[] names, int[] values, int[] iconIds, boolean[] enables)
    {
        init(context, names, values, iconIds, enables);
    }
    
    private void init(Context context, String[] names, int[] values, int[] iconIds, boolean[] enables)
    {
        _inflater = LayoutInflater.from(context);
        _names = names;
        _values = values;
        _iconIds = iconIds;
        _enables = enables;
        
        // The null check means the decoding runs only once per class load, whichever constructor
        // is used.
        if (_icons == null)
        {
            _icons = new Bitmap[ICON_COUNT];
            _icons[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.i_computer);
            _icons[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.i_interact);
            _icons[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.i_live);
            _icons[3] = BitmapFactory.decodeResource(context.getResources(), R.drawable.i_controlpad);
            _icons[4] = BitmapFactory.decodeResource(context.getResources(), R.drawable.i_processes);
            _icons[5] = BitmapFactory.decodeResource(context.getResources(), R.drawable.i_processes);
            _icons[6] = BitmapFactory.decodeResource(context.getResources(), R.drawable.i_live);
            _icons[7] = BitmapFactory.decodeResource(context.getResources(), R.drawable.i_actions);
            _icons[8] = BitmapFactory.decodeResource(context.getResources(), R.drawable.i_windows);
            _icons[9] = BitmapFactory.decodeResource(context.getResources(), R.drawable.i_webcam);
        }
    }

    @Override
    public int getCount()
    {
        return _names.length;
    }

    /**
     * Returns the row position itself, boxed, rather than the name or the value.
     */
    @Override
    public Object getItem(int position)
    {
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if(_names.length == 0)
            return null;
        
        ViewHolder viewHolder;
        // A recycled view already carries its holder, so the findViewById lookups happen only when
        // a new row is inflated.
        if (convertView == null)
        {
            if (_small)
                convertView = _inflater.inflate(R.layout.list_item_icon_text_small, null);
            else
                convertView = _inflater.inflate(R.layout.list_item_icon_text, null);
            viewHolder = new ViewHolder();
            viewHolder.text = (TextView) convertView.findViewById(R.id.text);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.text.setText(_names[position]);
        viewHolder.enabled = _enables[position];
        // Icon precedence is per-row iconIds first, then the single _iconID. Otherwise an enabled
        // row shows the computer icon and a disabled one none.
        if(_iconIds == null)
        {
            if(_iconID > -1)
            {
                // Both _iconID and every _iconIds entry must lie in the range 0 to ICON_COUNT - 1,
                // or the array access throws.
                viewHolder.icon.setImageBitmap(_icons[_iconID]); 
            }
            else
            {
                viewHolder.icon.setImageBitmap(_enables[position] ? _icons[ICON_COMPUTER] : null);
            }
            
            
        }
        else
        {
            viewHolder.icon.setImageBitmap(_icons[_iconIds[position]]);    
        }
        
        convertView.setEnabled(_enables[position]);
        
        // Enabled rows are drawn in opaque black and disabled rows in black at half alpha.
        if (_enables[position] == true)
            viewHolder.text.setTextColor(Color.BLACK);
        else
            viewHolder.text.setTextColor(0x80000000);
        
        // The value is stored only in the holder, where it can be read back through the row view's
        // tag. A reused holder is overwritten whenever _values is present.
        if (_values != null)
        {
            viewHolder.value = _values[position];
        }
        
        return convertView;
    }
    
    /**
     * Per-row cache of the child views together with the row's value and enabled flag, attached to
     * the row view through setTag.
     */
    static class ViewHolder
    {
        TextView text;
        ImageView icon;
        int value = -1;
        boolean enabled = true;
        
    }
}
