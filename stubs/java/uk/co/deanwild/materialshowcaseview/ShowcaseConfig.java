package uk.co.deanwild.materialshowcaseview;

/**
 * Stand-in for MaterialShowcaseView's ShowcaseConfig: the look shared by a sequence's steps. The
 * code sets nothing on it, so it holds nothing.
 */
public class ShowcaseConfig {
}
