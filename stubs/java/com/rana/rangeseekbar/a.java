// Stand-in for the range slider library's listener: told both values after each drag.
package com.rana.rangeseekbar;

import android.view.View;

public interface a {
    void a(View rangeSeekBar, double minValue, double maxValue);
}
