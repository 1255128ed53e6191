package com.sun.kvem;

/*package*/ class DeviceStateMenu$1 {
}
