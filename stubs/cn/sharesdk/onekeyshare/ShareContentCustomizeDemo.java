// Stand-in for the one-key share's per-platform content callback (a sharing-service stand-in,
// see README): the callers already shape the text per platform, so it changes nothing.
package cn.sharesdk.onekeyshare;

public class ShareContentCustomizeDemo {
}
