// Stand-in for com.pollfish.interfaces.PollfishReceivedSurveyListener (Pollfish SDK), not the real SDK: the app only extends it and
// calls nothing, so it has no member.
package com.pollfish.interfaces;

public interface PollfishReceivedSurveyListener {
}
