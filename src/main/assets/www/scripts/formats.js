// The file endings the phone's player takes (Config.VIDEO_FORMAT).
var VIDEO_FORMATS = [".mp4", ".flv", ".avi", ".wmv", ".3gp", ".rmvb", ".mkv", ".mov", ".asf", ".f4v", ".3g2"];
