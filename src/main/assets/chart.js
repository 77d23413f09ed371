// Drawing helpers shared by the chart pages, which load it relative to file:///android_asset/.
var c=document.getElementById('c'),g=c.getContext('2d');
var W=c.width=Math.max(innerWidth-8,200),H=c.height=Math.max(innerHeight-28,120),L=44,B=H-14;
g.font='11px sans-serif';
function n(v){return isNaN(+v)?Date.parse(v):+v}
function mm(a){return [Math.min.apply(0,a),Math.max.apply(0,a)]}
function col(S,i){return S.map(function(r){return i?+r[i]:n(r[0])})}
function sx(X,v){return L+(X[1]>X[0]?(v-X[0])/(X[1]-X[0]):.5)*(W-L-6)}
function sy(Y,v,t,b){return b-(Y[1]>Y[0]?(v-Y[0])/(Y[1]-Y[0]):.5)*(b-t)}
function line(x,y,X,Y,k,t,b){g.strokeStyle=k;g.lineWidth=2;g.beginPath();
x.forEach(function(v,i){g[i?'lineTo':'moveTo'](sx(X,v),sy(Y,y[i],t,b))});g.stroke()}
function bars(x,y,X,Y,k,t,b){g.fillStyle=k;var w=Math.max(1,(W-L)/x.length-1);
x.forEach(function(v,i){var h=sy(Y,y[i],t,b);g.fillRect(sx(X,v)-w/2,h,w,b-h)})}
function day(v){return new Date(v).toLocaleDateString()}
function ax(X,Y,t,b,f){g.fillStyle='#616161';g.fillText(f(Y[1]),2,t+8);g.fillText(f(Y[0]),2,b);
if(X[0]>1e11){g.fillText(day(X[0]),L,H-2);var s=day(X[1]);g.fillText(s,W-g.measureText(s).width-2,H-2)}}
function f2(v){return v.toFixed(2)}
