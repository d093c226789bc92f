function checkFiles(form) {
  var files = form.file.files, result = document.getElementById("result");
  if (!files || files.length == 0) { result.innerHTML = "Choose a file first."; return false; }
  for (var i = 0; i < files.length; i++) {
    var name = files[i].name.toLowerCase(), ok = false;
    for (var j = 0; j < VIDEO_FORMATS.length; j++) ok = ok || name.endsWith(VIDEO_FORMATS[j]);
    if (!ok) { result.innerHTML = files[i].name + " is not a video."; return false; }
  }
  result.innerHTML = "Sending...";
  return true;
}
