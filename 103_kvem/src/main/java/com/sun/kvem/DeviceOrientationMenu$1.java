package com.sun.kvem;

/*package*/ class DeviceOrientationMenu$1 {
}
