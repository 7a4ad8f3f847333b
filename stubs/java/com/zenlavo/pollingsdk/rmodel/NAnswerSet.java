// Stand-in for the polling SDK: upload-state slot for a response instance (the upload keeps none yet).
package com.zenlavo.pollingsdk.rmodel;

public class NAnswerSet {
}
