// Stand-in for the polling SDK: respondent profile slot of StartOptions (the app passes none).
package com.zenlavo.pollingsdk.init;

public class UserProfile {
}
