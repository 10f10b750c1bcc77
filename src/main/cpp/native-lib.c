/* The JNI library that MainActivity loads with System.loadLibrary("native-lib"); it declares no native method. */
#include <jni.h>
