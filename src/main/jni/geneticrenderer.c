/*
 * Native half of GeneticRenderer: evolves the polygon DNA against a reference raster, drawing it
 * in software, and renders it with OpenGL ES 1.
 *
 * DNA: polygonCount * 21 floats. Each polygon is a triangle of 3 vertices, each x, y, z, r, g, b, a
 * (x, y in -1..1 with y up, z 0, colours 0..1), which GL reads as one interleaved vertex array.
 * Rasters: width * height pixels of 4 bytes, as Bitmap.copyPixelsToBuffer fills them (R, G, B, A).
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <GLES/gl.h>

#define ELEMENTS_PER_VERTEX 7
#define ELEMENTS_PER_POLYGON 21

static float clamp01( float value )
{
	return ( value < 0.0f ) ? 0.0f : ( value > 1.0f ) ? 1.0f : value;
}

/*
 * Draws every triangle in order over a raster cleared to 0, as the GL state of
 * DmEvoWallpaperRenderer does: colours interpolated smoothly, blended src-alpha /
 * one-minus-src-alpha, sampled at pixel centres. Row 0 is the top (y = 1).
 */
static void drawDna( const float* dna, int polygonCount, unsigned char* raster, int width, int height )
{
	memset( raster, 0, (size_t)width * height * 4 );
	for ( int p=0; p<polygonCount; p++ ) {
		const float* v[3];
		float x[3], y[3];
		for ( int k=0; k<3; k++ ) {
			v[k] = dna + p * ELEMENTS_PER_POLYGON + k * ELEMENTS_PER_VERTEX;
			x[k] = ( v[k][0] + 1.0f ) * 0.5f * width;
			y[k] = ( 1.0f - v[k][1] ) * 0.5f * height;
		}
		float area = ( x[1] - x[0] ) * ( y[2] - y[0] ) - ( y[1] - y[0] ) * ( x[2] - x[0] );
		// A zeroed or flat triangle, or a fully transparent one, changes no pixel.
		if ( area == 0.0f || ( v[0][6] <= 0.0f && v[1][6] <= 0.0f && v[2][6] <= 0.0f ) ) {
			continue;
		}
		int minX = (int)floorf( fminf( x[0], fminf( x[1], x[2] ) ) );
		int maxX = (int)ceilf( fmaxf( x[0], fmaxf( x[1], x[2] ) ) );
		int minY = (int)floorf( fminf( y[0], fminf( y[1], y[2] ) ) );
		int maxY = (int)ceilf( fmaxf( y[0], fmaxf( y[1], y[2] ) ) );
		if ( minX < 0 ) minX = 0;
		if ( minY < 0 ) minY = 0;
		if ( maxX > width ) maxX = width;
		if ( maxY > height ) maxY = height;
		for ( int py=minY; py<maxY; py++ ) {
			for ( int px=minX; px<maxX; px++ ) {
				float cx = px + 0.5f, cy = py + 0.5f;
				// barycentric weights of the pixel centre
				float w[3];
				for ( int k=0; k<3; k++ ) {
					int a = ( k + 1 ) % 3, b = ( k + 2 ) % 3;
					w[k] = ( ( x[b] - x[a] ) * ( cy - y[a] ) - ( y[b] - y[a] ) * ( cx - x[a] ) ) / area;
				}
				if ( w[0] < 0.0f || w[1] < 0.0f || w[2] < 0.0f ) {
					continue;
				}
				float alpha = clamp01( w[0] * v[0][6] + w[1] * v[1][6] + w[2] * v[2][6] );
				unsigned char* pixel = raster + ( (size_t)py * width + px ) * 4;
				for ( int c=0; c<3; c++ ) {
					float src = clamp01( w[0] * v[0][3 + c] + w[1] * v[1][3 + c] + w[2] * v[2][3 + c] ) * 255.0f;
					pixel[c] = (unsigned char)( src * alpha + pixel[c] * ( 1.0f - alpha ) + 0.5f );
				}
				pixel[3] = 255;
			}
		}
	}
}

/* Sum over all pixels of the squared differences of the three colour bytes. */
static double difference( const unsigned char* raster, const unsigned char* refRaster, int pixelCount )
{
	double sum = 0.0;
	for ( int i=0; i<pixelCount * 4; i+=4 ) {
		for ( int c=0; c<3; c++ ) {
			int d = raster[i + c] - refRaster[i + c];
			sum += d * d;
		}
	}
	return sum;
}

/*
 * Changes one coordinate or colour of one triangle's vertex at random, draws the DNA and keeps the
 * change when the difference to the reference is not larger than before it, else undoes it.
 * surfaceRaster is left holding the drawing of the kept DNA. Returns the kept difference.
 */
JNIEXPORT jfloat JNICALL Java_jp_co_renreza_evo_livewallpaper_GeneticRenderer_evolve(
		JNIEnv* env, jobject thiz, jobject dnaBuffer, jobject refRasterBuffer, jobject surfaceRasterBuffer,
		jint rasterWidth, jint rasterHeight )
{
	float* dna = (*env)->GetDirectBufferAddress( env, dnaBuffer );
	int polygonCount = (int)( (*env)->GetDirectBufferCapacity( env, dnaBuffer ) / ELEMENTS_PER_POLYGON );
	const unsigned char* refRaster = (*env)->GetDirectBufferAddress( env, refRasterBuffer );
	unsigned char* surfaceRaster = (*env)->GetDirectBufferAddress( env, surfaceRasterBuffer );
	int pixelCount = rasterWidth * rasterHeight;

	drawDna( dna, polygonCount, surfaceRaster, rasterWidth, rasterHeight );
	double before = difference( surfaceRaster, refRaster, pixelCount );

	// x, y, r, g, b or a of one vertex; z stays 0
	int element = rand() % 6;
	if ( element >= 2 ) element++;
	float* value = dna + ( rand() % ( polygonCount * 3 ) ) * ELEMENTS_PER_VERTEX + element;
	float oldValue = *value;
	float random = (float)rand() / RAND_MAX;
	*value = ( element < 2 ) ? random * 2.0f - 1.0f : random;

	unsigned char* trialRaster = malloc( (size_t)pixelCount * 4 );
	drawDna( dna, polygonCount, trialRaster, rasterWidth, rasterHeight );
	double after = difference( trialRaster, refRaster, pixelCount );
	if ( after <= before ) {
		memcpy( surfaceRaster, trialRaster, (size_t)pixelCount * 4 );
		before = after;
	}
	else {
		*value = oldValue;
	}
	free( trialRaster );
	return (jfloat)before;
}

/* Draws the DNA into the current GL context, in a viewport centred on the surface. */
JNIEXPORT void JNICALL Java_jp_co_renreza_evo_livewallpaper_GeneticRenderer_render(
		JNIEnv* env, jobject thiz, jobject dnaBuffer,
		jint surfaceWidth, jint surfaceHeight, jint viewportWidth, jint viewportHeight )
{
	const float* dna = (*env)->GetDirectBufferAddress( env, dnaBuffer );
	int polygonCount = (int)( (*env)->GetDirectBufferCapacity( env, dnaBuffer ) / ELEMENTS_PER_POLYGON );

	glClear( GL_COLOR_BUFFER_BIT );
	glViewport( ( surfaceWidth - viewportWidth ) / 2, ( surfaceHeight - viewportHeight ) / 2,
			viewportWidth, viewportHeight );
	glVertexPointer( 3, GL_FLOAT, ELEMENTS_PER_VERTEX * sizeof( float ), dna );
	glColorPointer( 4, GL_FLOAT, ELEMENTS_PER_VERTEX * sizeof( float ), dna + 3 );
	glDrawArrays( GL_TRIANGLES, 0, polygonCount * 3 );
}
