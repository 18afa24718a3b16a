// Stand-in for the Branch SDK's error type (see Branch.java); the stand-in never reports one.
package io.branch.referral;

public class BranchError {
}
