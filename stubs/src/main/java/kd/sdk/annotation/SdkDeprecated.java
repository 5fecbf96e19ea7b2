// Stand-in for the host platform's SDK (kd.sdk): marks a deprecated SDK class.
package kd.sdk.annotation;

public @interface SdkDeprecated {
}
